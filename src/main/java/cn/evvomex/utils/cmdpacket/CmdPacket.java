/*
 * IM command packet holding a namespace, a command, a sender id and a string attribute map kept in
 * insertion order. A packet built from server JSON takes the three fixed keys out of the map, and
 * ToMap puts them back for sending. Getters never return null: missing text reads as "" and
 * unparsable numbers read as 0.
 */
package cn.evvomex.utils.cmdpacket;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.evvomex.viewModel.UtilModel;

/**
 * IM 数据包: 命名空间(xns)、命令(cmd)、发送者(from)和字符串属性
 */
public class CmdPacket {

    private String m_szXns = "";
    private String m_szCmd = "";
    private long m_ulFromUID = 0;
    /**
     * Insertion order is kept, so ToMap writes attributes in the order they were added or
     * received.
     */
    private final Map<String, String> m_mapAttrib = new LinkedHashMap<>();

    public CmdPacket() {
    }

    public CmdPacket(String szXns, String szCmd) {
        SetXns(szXns);
        SetCmd(szCmd);
    }

    /**
     * 由服务器返回的 JSON 对象生成: xns、cmd、from 以外的键都是属性
     */
    public CmdPacket(Map<?, ?> map) {
        for (Map.Entry<String, String> entry : UtilModel.ToStringMap(map).entrySet()) {
            String szKey = entry.getKey();
            String szValue = entry.getValue();
            if (szKey.equals("xns")) {
                SetXns(szValue);
            } else if (szKey.equals("cmd")) {
                SetCmd(szValue);
            } else if (szKey.equals("from")) {
                // A blank or non-numeric from becomes 0.
                m_ulFromUID = ToLong(szValue);
            } else {
                m_mapAttrib.put(szKey, szValue);
            }
        }
    }

    private static long ToLong(String szValue) {
        try {
            // Whitespace is trimmed first, so " 42 " parses to 42; non-digits and values outside
            // the long range both give 0.
            return Long.parseLong(szValue.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String GetXns() {
        return m_szXns;
    }

    public void SetXns(String szXns) {
        m_szXns = szXns == null ? "" : szXns;
    }

    public String GetCmd() {
        return m_szCmd;
    }

    public void SetCmd(String szCmd) {
        m_szCmd = szCmd == null ? "" : szCmd;
    }

    public long GetFromUID() {
        return m_ulFromUID;
    }

    public void SetFromUID(long ulFromUID) {
        m_ulFromUID = ulFromUID;
    }

    public void PutAttrib(String szKey, Object value) {
        // Values are stored as text through String.valueOf, so the long 42 becomes "42" and null
        // becomes "".
        m_mapAttrib.put(szKey, value == null ? "" : String.valueOf(value));
    }

    /** 没有该属性时返回 "" */
    public String GetAttrib(String szKey) {
        String szValue = m_mapAttrib.get(szKey);
        return szValue == null ? "" : szValue;
    }

    public long GetAttribUL(String szKey) {
        return ToLong(GetAttrib(szKey));
    }

    public short GetAttribUS(String szKey) {
        // Narrowing drops the high bits: 70000 gives 4464.
        return (short) GetAttribUL(szKey);
    }

    public short GetAttribUC(String szKey) {
        // Keeps only the low byte, in the range 0 to 255: 300 gives 44.
        return (short) (GetAttribUL(szKey) & 0xFF);
    }

    /** 发送用的 JSON 对象 */
    public Map<String, String> ToMap() {
        Map<String, String> map = new LinkedHashMap<>(m_mapAttrib);
        // The fixed keys are written after the attributes, so an attribute named xns, cmd or from
        // is replaced by the field value.
        map.put("xns", m_szXns);
        map.put("cmd", m_szCmd);
        map.put("from", String.valueOf(m_ulFromUID));
        return map;
    }
}
