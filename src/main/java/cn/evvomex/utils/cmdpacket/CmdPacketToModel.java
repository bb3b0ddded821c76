/*
 * Turns a raw JSON array from the server into CmdPackets, one per element that is a Map; any other
 * element is skipped without error, and an empty list gives an empty result.
 */
package cn.evvomex.utils.cmdpacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 把服务器返回的 JSON 数组转成数据包
 */
public class CmdPacketToModel {

    public static List<CmdPacket> onFetchCmdPacket(ArrayList list) {
        List<CmdPacket> packets = new ArrayList<>();
        for (Object item : list) {
            if (item instanceof Map) {
                packets.add(new CmdPacket((Map<?, ?>) item));
            }
        }
        return packets;
    }
}
