/*
 * Holds a training ticket, and the same class also carries check-in records and check-in log rows,
 * so most instances fill only some fields. Ticket fields move between Android components as a
 * Parcelable through writeToParcel, the Parcel constructor and CREATOR, while parse builds lists
 * from raw server data through JsonUtil.
 */
package cn.evvomex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import cn.evvomex.utils.JsonUtil;

/**
 * 培训门票; 也用于签到记录(入场/离场时间和地点)和签到日志(m_szCmd 区分记录行与统计行)
 */
public class TrainingTicketEntity implements Parcelable {

    public String m_szBaseId = "";
    public String m_szTrainingId = "";
    public String m_szTitle = "";
    public String m_szTuition = "0";
    public long m_ulTime = 0;
    public String m_szTrainingType = "";
    public String m_szImage = "";
    public String m_szAuditStatus = "";
    public String m_szAuditOpinion = "";
    // 签到记录, 时间单位: 秒
    public String m_szUserName = "";
    /**
     * Multiply by 1000 before building a Date, as CMTool.getAllTime does.
     */
    public long m_ulChecktinTime = 0;
    public String m_szCheckinAddress = "";
    public long m_ulExitTime = 0;
    public String m_szExitAddress = "";
    // 签到日志
    public String m_szCmd = "";
    /**
     * These counts arrive as strings, so compare or sum them only after parsing.
     */
    public String m_szSignCount = "";
    public String m_szUnSignCount = "";
    public String m_szTocalCount = "";

    public TrainingTicketEntity() {
    }

    /**
     * Reads the nine ticket fields in writeToParcel's order; the check-in and log fields are not
     * in the stream and keep their initial values in the rebuilt copy.
     */
    protected TrainingTicketEntity(Parcel in) {
        m_szBaseId = in.readString();
        m_szTrainingId = in.readString();
        m_szTitle = in.readString();
        m_szTuition = in.readString();
        m_ulTime = in.readLong();
        m_szTrainingType = in.readString();
        m_szImage = in.readString();
        m_szAuditStatus = in.readString();
        m_szAuditOpinion = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_szBaseId);
        dest.writeString(m_szTrainingId);
        dest.writeString(m_szTitle);
        dest.writeString(m_szTuition);
        dest.writeLong(m_ulTime);
        dest.writeString(m_szTrainingType);
        dest.writeString(m_szImage);
        dest.writeString(m_szAuditStatus);
        dest.writeString(m_szAuditOpinion);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TrainingTicketEntity> CREATOR = new Creator<TrainingTicketEntity>() {
        @Override
        public TrainingTicketEntity createFromParcel(Parcel in) {
            return new TrainingTicketEntity(in);
        }

        @Override
        public TrainingTicketEntity[] newArray(int size) {
            return new TrainingTicketEntity[size];
        }
    };

    /** 服务器返回的列表(键与字段同名) */
    public static List<TrainingTicketEntity> parse(ArrayList list) {
        // The anonymous TypeToken subclass keeps the element type that List<TrainingTicketEntity>
        // would lose to erasure.
        return JsonUtil.convertJsonToList(JsonUtil.getJson(list), new TypeToken<List<TrainingTicketEntity>>() {
        }.getType());
    }
}
