/*
 * Event carrying one sent red-packet message, either private or group. Whichever constructor is
 * used, the other slot gets a fresh default message, so both getters return non-null objects.
 */
package cn.evvomex.model;

/**
 * EventBus 事件: 发出的红包消息(私聊或群); 私聊的群消息为空(群号 0), 群的私聊消息为空(对方 0)
 */
public class ImRedMessage {

    private final ImsMessage m_message;
    private final ImsGroupMessage m_groupMessage;

    public ImRedMessage(ImsMessage message) {
        m_message = message;
        m_groupMessage = new ImsGroupMessage();
    }

    public ImRedMessage(ImsGroupMessage groupMessage) {
        m_message = new ImsMessage();
        m_groupMessage = groupMessage;
    }

    public ImsMessage getMessage() {
        return m_message;
    }

    public ImsGroupMessage getGroupMessage() {
        return m_groupMessage;
    }
}
