package cn.evvomex.model;

/**
 * EventBus 通用事件
 */
public class EventBaseModel {

    private String msg;
    private int type;
    private String data;
    private long ulUserId;

    public EventBaseModel(String msg) {
        this.msg = msg;
    }

    public EventBaseModel(String msg, int type) {
        this.msg = msg;
        this.type = type;
    }

    public String getMsg() {
        return msg;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public long getUlUserId() {
        return ulUserId;
    }
}
