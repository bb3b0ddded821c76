/*
 * Holds one online course's details plus the order number and id added after an order is placed,
 * and moves them between Android components as a Parcelable. The Parcel constructor reads the nine
 * fields in the order writeToParcel writes them, and CREATOR rebuilds instances through that
 * constructor.
 */
package cn.evvomex.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 在线课程; 下单后带上订单号交给支付页
 */
public class OnlineTrainingDetailsEntity implements Parcelable {

    public String m_szBaseId = "";
    public String m_szTitle = "";
    public String m_szImage = "";
    /**
     * Tuition is kept as text and defaults to "0" rather than to an empty string.
     */
    public String m_szTuition = "0";
    public long m_lIscyq = 0;
    public String m_szAgencyBaseId = "";
    public String m_szAgencyName = "";
    public String m_szOrderNo = "";
    public String m_szOrderId = "";

    public OnlineTrainingDetailsEntity() {
    }

    protected OnlineTrainingDetailsEntity(Parcel in) {
        m_szBaseId = in.readString();
        m_szTitle = in.readString();
        m_szImage = in.readString();
        m_szTuition = in.readString();
        // The one long field sits fifth in the stream; reading it with anything but readLong at
        // this point misaligns every later string.
        m_lIscyq = in.readLong();
        m_szAgencyBaseId = in.readString();
        m_szAgencyName = in.readString();
        m_szOrderNo = in.readString();
        m_szOrderId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_szBaseId);
        dest.writeString(m_szTitle);
        dest.writeString(m_szImage);
        dest.writeString(m_szTuition);
        dest.writeLong(m_lIscyq);
        dest.writeString(m_szAgencyBaseId);
        dest.writeString(m_szAgencyName);
        dest.writeString(m_szOrderNo);
        dest.writeString(m_szOrderId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OnlineTrainingDetailsEntity> CREATOR = new Creator<OnlineTrainingDetailsEntity>() {
        @Override
        public OnlineTrainingDetailsEntity createFromParcel(Parcel in) {
            return new OnlineTrainingDetailsEntity(in);
        }

        @Override
        public OnlineTrainingDetailsEntity[] newArray(int size) {
            return new OnlineTrainingDetailsEntity[size];
        }
    };
}
