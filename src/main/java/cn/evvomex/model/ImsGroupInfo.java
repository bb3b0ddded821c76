/*
 * Group profile that Android components can pass to each other through a Parcel. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so the two must change
 * together. Adding, removing or reordering a field on only one side shifts every later value and
 * garbles the copy. CREATOR is what Android uses to rebuild instances.
 */
package cn.evvomex.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 群信息
 */
public class ImsGroupInfo implements Parcelable {

    public long m_ulGroupID = 0;
    public String m_szGroupName = "";
    public long m_ulCreatorID = 0;
    public String m_szUserName = "";        //群主名称
    public long m_ulCreateTime = 0;         //秒
    public long m_ulGroupType = 0;
    public String m_szBulletin = "";
    public String m_szTheme = "";
    public short m_ucGroupMode = 0;
    public long m_ulGroupFileSpace = 0;
    public long m_ulGroupFileUsed = 0;
    public long m_ulGroupHeader = 0;
    public String m_szGroupProvince = "";
    public String m_szGroupCity = "";
    public String m_szGroupImage = "";      //群头像的版本(图片地址的 time 参数)
    public String m_szIsShow = "";          //"1" 公开, "0" 不公开

    public ImsGroupInfo() {
    }

    /**
     * A string written as null reads back as null, replacing the empty default.
     */
    protected ImsGroupInfo(Parcel in) {
        m_ulGroupID = in.readLong();
        m_szGroupName = in.readString();
        m_ulCreatorID = in.readLong();
        m_szUserName = in.readString();
        m_ulCreateTime = in.readLong();
        m_ulGroupType = in.readLong();
        m_szBulletin = in.readString();
        m_szTheme = in.readString();
        // The short group mode travels as an int because Parcel has no short methods; casting back
        // loses nothing, since the value was widened from a short.
        m_ucGroupMode = (short) in.readInt();
        m_ulGroupFileSpace = in.readLong();
        m_ulGroupFileUsed = in.readLong();
        m_ulGroupHeader = in.readLong();
        m_szGroupProvince = in.readString();
        m_szGroupCity = in.readString();
        m_szGroupImage = in.readString();
        m_szIsShow = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(m_ulGroupID);
        dest.writeString(m_szGroupName);
        dest.writeLong(m_ulCreatorID);
        dest.writeString(m_szUserName);
        dest.writeLong(m_ulCreateTime);
        dest.writeLong(m_ulGroupType);
        dest.writeString(m_szBulletin);
        dest.writeString(m_szTheme);
        dest.writeInt(m_ucGroupMode);
        dest.writeLong(m_ulGroupFileSpace);
        dest.writeLong(m_ulGroupFileUsed);
        dest.writeLong(m_ulGroupHeader);
        dest.writeString(m_szGroupProvince);
        dest.writeString(m_szGroupCity);
        dest.writeString(m_szGroupImage);
        dest.writeString(m_szIsShow);
    }

    @Override
    public int describeContents() {
        // 0: the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android looks up this public static field by the name CREATOR when it unparcels a group.
     */
    public static final Creator<ImsGroupInfo> CREATOR = new Creator<ImsGroupInfo>() {
        @Override
        public ImsGroupInfo createFromParcel(Parcel in) {
            return new ImsGroupInfo(in);
        }

        @Override
        public ImsGroupInfo[] newArray(int size) {
            return new ImsGroupInfo[size];
        }
    };
}
