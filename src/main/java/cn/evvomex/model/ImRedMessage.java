package cn.evvomex.model;

/**
 * EventBus 事件: 发出的红包消息(私聊或群)
 */
public class ImRedMessage {

    private final ImsMessage m_message;
    private final ImsGroupMessage m_groupMessage;

    public ImRedMessage(ImsMessage message) {
        m_message = message;
        m_groupMessage = new ImsGroupMessage();
    }

    public ImsMessage getMessage() {
        return m_message;
    }

    public ImsGroupMessage getGroupMessage() {
        return m_groupMessage;
    }
}
