/*
 * Private chat message that also serves as the base of group messages. It can be copied with clone
 * and passed through a Parcel. writeToParcel and the Parcel constructor must list fields in the
 * same order, and subclasses append their own fields after these. Voice data lives in a
 * ByteBuffer, and only its written part, up to the position, is parcelled.
 */
package cn.evvomex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;

/**
 * 一条私聊消息(本地库的一行, 也是收发的 MESSAGE 数据包)
 */
public class ImsMessage implements Parcelable, Cloneable {

    public long m_ulRowID = 0;              //本地库行号, 服务器回执的 ack
    public String m_szUID = null;           //服务器消息号, 回执前为空
    public long m_ulFromUserID = 0;
    public long m_ulToUserID = 0;
    public long m_ulUserId = 0;             //最近消息的对方, 0 时由收发双方得出
    public long m_ulTime = 0;               //秒
    public String m_szMessage = "";         //文字和表情码, 每个 "/:<bo>" 是一张图片
    public long m_ulFontSize = 9;
    public long m_ulFontColor = 0;
    public long m_ulFontFlag = 0;
    public String m_szFontFace = "宋体";
    public long m_ulMessageStatus = 0;      //0 已发送, 1 发送中, 2 发送失败
    public long m_ulBmpCount = 0;
    public long m_ulBmpNum = 0;
    public String m_szImageWidth = "";
    public String m_szImageHeight = "";
    public String m_szResources = "";       //PIC_DIR 下的图片文件名
    public String m_szHttpData = "";        //图片地址(转发)
    public long m_ulAudioCount = 0;         //语音秒数
    public ByteBuffer m_data = null;        //语音数据
    public long m_ulRedenvelopeID = 0;
    public long m_ulRedenvelopeMoney = 0;   //分
    public String m_szRemark = "";

    public ImsMessage() {
    }

    protected ImsMessage(Parcel in) {
        m_ulRowID = in.readLong();
        m_szUID = in.readString();
        m_ulFromUserID = in.readLong();
        m_ulToUserID = in.readLong();
        m_ulUserId = in.readLong();
        m_ulTime = in.readLong();
        m_szMessage = in.readString();
        m_ulFontSize = in.readLong();
        m_ulFontColor = in.readLong();
        m_ulFontFlag = in.readLong();
        m_szFontFace = in.readString();
        m_ulMessageStatus = in.readLong();
        m_ulBmpCount = in.readLong();
        m_ulBmpNum = in.readLong();
        m_szImageWidth = in.readString();
        m_szImageHeight = in.readString();
        m_szResources = in.readString();
        m_szHttpData = in.readString();
        m_ulAudioCount = in.readLong();
        // createByteArray gives null when GetData wrote null, so a message without voice keeps
        // m_data null.
        byte[] data = in.createByteArray();
        if (data != null) {
            m_data = ByteBuffer.allocate(data.length);
            // After put, the position sits at the end of the data. With 3 bytes the position is 3,
            // so GetData on the copy again returns all 3.
            m_data.put(data);
        }
        m_ulRedenvelopeID = in.readLong();
        m_ulRedenvelopeMoney = in.readLong();
        m_szRemark = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(m_ulRowID);
        dest.writeString(m_szUID);
        dest.writeLong(m_ulFromUserID);
        dest.writeLong(m_ulToUserID);
        dest.writeLong(m_ulUserId);
        dest.writeLong(m_ulTime);
        dest.writeString(m_szMessage);
        dest.writeLong(m_ulFontSize);
        dest.writeLong(m_ulFontColor);
        dest.writeLong(m_ulFontFlag);
        dest.writeString(m_szFontFace);
        dest.writeLong(m_ulMessageStatus);
        dest.writeLong(m_ulBmpCount);
        dest.writeLong(m_ulBmpNum);
        dest.writeString(m_szImageWidth);
        dest.writeString(m_szImageHeight);
        dest.writeString(m_szResources);
        dest.writeString(m_szHttpData);
        dest.writeLong(m_ulAudioCount);
        dest.writeByteArray(GetData());
        dest.writeLong(m_ulRedenvelopeID);
        dest.writeLong(m_ulRedenvelopeMoney);
        dest.writeString(m_szRemark);
    }

    /** 语音数据(写入到的部分), 没有时为 null */
    public byte[] GetData() {
        if (m_data == null) {
            return null;
        }
        // Only bytes before the position count: a 1024-byte buffer at position 300 yields 300
        // bytes. Copying starts at the start of the backing array, which fits buffers made by
        // ByteBuffer.allocate, as the Parcel constructor makes them.
        byte[] data = new byte[m_data.position()];
        System.arraycopy(m_data.array(), 0, data, 0, data.length);
        return data;
    }

    @Override
    public ImsMessage clone() {
        try {
            // Object.clone copies fields shallowly. Strings are immutable, but m_data refers to
            // the same buffer in both copies, so voice data written through one shows in the
            // other.
            return (ImsMessage) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen because the class implements Cloneable; AssertionError marks it
            // as impossible.
            throw new AssertionError(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImsMessage> CREATOR = new Creator<ImsMessage>() {
        @Override
        public ImsMessage createFromParcel(Parcel in) {
            return new ImsMessage(in);
        }

        @Override
        public ImsMessage[] newArray(int size) {
            return new ImsMessage[size];
        }
    };
}
