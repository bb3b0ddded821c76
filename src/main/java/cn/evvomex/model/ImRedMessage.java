package cn.evvomex.model;

/**
 * EventBus 事件: 发出的红包消息
 */
public class ImRedMessage {

    private final ImsMessage m_message;

    public ImRedMessage(ImsMessage message) {
        m_message = message;
    }

    public ImsMessage getMessage() {
        return m_message;
    }
}
