/*
 * Generic event payload: a message tag plus an optional type, data string and user id. Each
 * constructor fills only some of these, so the rest stay null or zero, and no setters exist.
 */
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

    /** 带数据(如用户或群的 id)和相关用户的事件 */
    public EventBaseModel(String msg, String data, long ulUserId) {
        this.msg = msg;
        this.data = data;
        this.ulUserId = ulUserId;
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
