/*
 * Recent-list entry holding a private message and a group message, both preset to non-null, plus
 * an unread count.
 */
package cn.evvomex.model;

/**
 * 最近消息列表的一项: 与某人(或某群)的最新一条消息和未读数
 */
public class ImsMessageItem {

    public ImsMessage m_imsMessage = new ImsMessage();
    public ImsGroupMessage m_imsGroupMessageItem = new ImsGroupMessage();
    public int m_nMessageCount = 0;
}
