/*
 * Callback through which each received IM command packet is passed to a listener.
 */
package cn.evvomex.interfaces;

import cn.evvomex.utils.cmdpacket.CmdPacket;

/**
 * 接收 IM 数据包
 */
public interface IPacketNotify {

    void OnC2SReceivedPacket(CmdPacket InCmdPacket);
}
