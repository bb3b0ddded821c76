/*
 * Holds one agency service listing, with the order number, id and product details added after
 * ordering, and moves it between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor handle the twelve fields in one fixed order, and CREATOR rebuilds instances through
 * that constructor.
 */
package cn.evvomex.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 服务(代理服务); 下单后带上订单号等交给支付页
 */
public class ServerListEntity implements Parcelable {

    public String m_szUid = "";
    public String m_szName = "";
    public String m_szSpacePic = "";
    /**
     * Despite the prefix this is a double, so it is parcelled with writeDouble and readDouble.
     */
    public double m_szPrice = 0;
    public long m_lIscyq = 0;
    public String m_szAgencyid = "";
    public String m_szAgencyname = "";
    public String m_szOrderNo = "";
    public String m_szOrderId = "";
    public String m_szProductName = "";
    public String m_szAgencyBaseName = "";
    public String m_szProductPic = "";

    public ServerListEntity() {
    }

    /**
     * Mirror of writeToParcel: the double and the long sit fourth and fifth, and adding a field
     * means adding it at the same position in both methods.
     */
    protected ServerListEntity(Parcel in) {
        m_szUid = in.readString();
        m_szName = in.readString();
        m_szSpacePic = in.readString();
        m_szPrice = in.readDouble();
        m_lIscyq = in.readLong();
        m_szAgencyid = in.readString();
        m_szAgencyname = in.readString();
        m_szOrderNo = in.readString();
        m_szOrderId = in.readString();
        m_szProductName = in.readString();
        m_szAgencyBaseName = in.readString();
        m_szProductPic = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_szUid);
        dest.writeString(m_szName);
        dest.writeString(m_szSpacePic);
        dest.writeDouble(m_szPrice);
        dest.writeLong(m_lIscyq);
        dest.writeString(m_szAgencyid);
        dest.writeString(m_szAgencyname);
        dest.writeString(m_szOrderNo);
        dest.writeString(m_szOrderId);
        dest.writeString(m_szProductName);
        dest.writeString(m_szAgencyBaseName);
        dest.writeString(m_szProductPic);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable; Android finds it by this exact public static name when unparcelling.
     */
    public static final Creator<ServerListEntity> CREATOR = new Creator<ServerListEntity>() {
        @Override
        public ServerListEntity createFromParcel(Parcel in) {
            return new ServerListEntity(in);
        }

        @Override
        public ServerListEntity[] newArray(int size) {
            return new ServerListEntity[size];
        }
    };
}
