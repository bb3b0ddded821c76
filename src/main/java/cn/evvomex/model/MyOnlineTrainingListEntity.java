/*
 * Holds one online course order row and lets Android pass it between components as a Parcelable.
 * The Parcel constructor and writeToParcel handle the six fields in the same order, and CREATOR
 * rebuilds instances from a Parcel through that constructor.
 */
package cn.evvomex.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 我的在线课程订单(金额单位: 分)
 */
public class MyOnlineTrainingListEntity implements Parcelable {

    public String m_szOrderNo = "";
    public double m_dAmount = 0;
    public String m_szProductName = "";
    public String m_szProductPic = "";
    public String m_szAgencyBaseName = "";
    public String m_szKind1 = "";

    public MyOnlineTrainingListEntity() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; m_dAmount is a double between
     * strings, so any reordering shifts every later read.
     */
    protected MyOnlineTrainingListEntity(Parcel in) {
        m_szOrderNo = in.readString();
        m_dAmount = in.readDouble();
        m_szProductName = in.readString();
        m_szProductPic = in.readString();
        m_szAgencyBaseName = in.readString();
        m_szKind1 = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_szOrderNo);
        dest.writeDouble(m_dAmount);
        dest.writeString(m_szProductName);
        dest.writeString(m_szProductPic);
        dest.writeString(m_szAgencyBaseName);
        dest.writeString(m_szKind1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MyOnlineTrainingListEntity> CREATOR = new Creator<MyOnlineTrainingListEntity>() {
        @Override
        public MyOnlineTrainingListEntity createFromParcel(Parcel in) {
            return new MyOnlineTrainingListEntity(in);
        }

        @Override
        public MyOnlineTrainingListEntity[] newArray(int size) {
            // Lets the framework allocate typed arrays when unparcelling lists of orders.
            return new MyOnlineTrainingListEntity[size];
        }
    };
}
