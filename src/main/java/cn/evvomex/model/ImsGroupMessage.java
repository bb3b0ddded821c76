/*
 * Group message that extends the private message with a group id, sender names and an upload flag.
 * Parcelling writes the parent's fields first and then these four, and the Parcel constructor
 * reads them in the same order.
 */
package cn.evvomex.model;

import android.os.Parcel;

/**
 * 一条群消息(本地库的一行, 也是收发的 GROUP_MSG 数据包); 图片在文字里为 "/:<bo"
 */
public class ImsGroupMessage extends ImsMessage {

    public long m_ulGroupID = 0;
    public String m_szFromUserName = "";    //发送者在群里的称呼
    public String m_szLinkName = "";        //发送者的用户名
    public boolean m_bUpload = false;       //本地图片待上传

    public ImsGroupMessage() {
    }

    protected ImsGroupMessage(Parcel in) {
        super(in);
        m_ulGroupID = in.readLong();
        m_szFromUserName = in.readString();
        m_szLinkName = in.readString();
        // Booleans travel as 1 or 0; any nonzero int reads back as true.
        m_bUpload = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(m_ulGroupID);
        dest.writeString(m_szFromUserName);
        dest.writeString(m_szLinkName);
        dest.writeInt(m_bUpload ? 1 : 0);
    }

    @Override
    public ImsGroupMessage clone() {
        // The parent clone copies fields shallowly and keeps the runtime class, so the cast holds,
        // but the voice buffer is shared.
        return (ImsGroupMessage) super.clone();
    }

    public static final Creator<ImsGroupMessage> CREATOR = new Creator<ImsGroupMessage>() {
        @Override
        public ImsGroupMessage createFromParcel(Parcel in) {
            return new ImsGroupMessage(in);
        }

        @Override
        public ImsGroupMessage[] newArray(int size) {
            return new ImsGroupMessage[size];
        }
    };
}
