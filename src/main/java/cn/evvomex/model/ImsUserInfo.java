/*
 * IM user profile, built either from a command packet's attributes or from a Parcel. The packet
 * constructor maps each named attribute to one field. The Parcel path must read fields in the same
 * order writeToParcel writes them, and strings written as null read back as null.
 */
package cn.evvomex.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.evvomex.utils.cmdpacket.CmdPacket;

/**
 * IM 用户信息
 */
public class ImsUserInfo implements Parcelable {

    public long m_ulUserID = 0;
    public String m_szUserName = "";
    public String m_szNickName = "";
    public String m_szRealName = "";
    public String m_szTheme = "";
    public String m_szMobile = "";
    public short m_usStatus = 0;
    public short m_usRole = 0;
    public long m_ulUserHeader = 0;
    public long m_ulHeaderPhoto = 0;

    public ImsUserInfo() {
    }

    /**
     * Each field is overwritten by the packet getter, so a missing attribute yields whatever the
     * getter returns for an absent key, not the default set here.
     */
    public ImsUserInfo(CmdPacket InCmdPacket) {
        m_ulUserID = InCmdPacket.GetAttribUL("userid");
        m_szUserName = InCmdPacket.GetAttrib("username");
        m_szNickName = InCmdPacket.GetAttrib("nickname");
        m_szRealName = InCmdPacket.GetAttrib("realname");
        m_szTheme = InCmdPacket.GetAttrib("theme");
        m_szMobile = InCmdPacket.GetAttrib("mobile");
        m_usStatus = InCmdPacket.GetAttribUS("status");
        m_usRole = InCmdPacket.GetAttribUS("role");
        m_ulUserHeader = InCmdPacket.GetAttribUL("header");
        m_ulHeaderPhoto = InCmdPacket.GetAttribUL("photo");
    }

    protected ImsUserInfo(Parcel in) {
        m_ulUserID = in.readLong();
        m_szUserName = in.readString();
        m_szNickName = in.readString();
        m_szRealName = in.readString();
        m_szTheme = in.readString();
        m_szMobile = in.readString();
        // The two shorts travel as ints because Parcel has no short methods; casting back restores
        // them exactly, since they were widened from shorts.
        m_usStatus = (short) in.readInt();
        m_usRole = (short) in.readInt();
        m_ulUserHeader = in.readLong();
        m_ulHeaderPhoto = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(m_ulUserID);
        dest.writeString(m_szUserName);
        dest.writeString(m_szNickName);
        dest.writeString(m_szRealName);
        dest.writeString(m_szTheme);
        dest.writeString(m_szMobile);
        dest.writeInt(m_usStatus);
        dest.writeInt(m_usRole);
        dest.writeLong(m_ulUserHeader);
        dest.writeLong(m_ulHeaderPhoto);
    }

    @Override
    public int describeContents() {
        // 0: the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Android looks up this public static CREATOR by name to rebuild instances and typed arrays.
     */
    public static final Creator<ImsUserInfo> CREATOR = new Creator<ImsUserInfo>() {
        @Override
        public ImsUserInfo createFromParcel(Parcel in) {
            return new ImsUserInfo(in);
        }

        @Override
        public ImsUserInfo[] newArray(int size) {
            return new ImsUserInfo[size];
        }
    };
}
