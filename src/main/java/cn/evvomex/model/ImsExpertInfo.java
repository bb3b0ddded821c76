/*
 * Expert record parsed from a server list through a JSON round trip. It also carries a UI
 * selection flag that the server data normally leaves untouched.
 */
package cn.evvomex.model;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import cn.evvomex.utils.JsonUtil;

/**
 * 专家
 */
public class ImsExpertInfo {

    public long m_ulUserID;
    /** 联系专家时的聊天对象 */
    public long m_ulContactId;
    public String m_strName = "";
    public String m_strExpertName = "";
    public String m_szUserHeader = "";
    public String m_strExpertType = "";
    /** 擅长领域 */
    public String m_strField1 = "";
    public String m_strField2 = "";
    /** 列表中是否勾选 */
    public boolean isCheck = false;

    /** 服务器返回的列表(键与字段同名) */
    public static List<ImsExpertInfo> parse(ArrayList list) {
        // Missing keys keep the empty-string and zero defaults.
        return JsonUtil.convertJsonToList(JsonUtil.getJson(list), new TypeToken<List<ImsExpertInfo>>() {
        }.getType());
    }
}
