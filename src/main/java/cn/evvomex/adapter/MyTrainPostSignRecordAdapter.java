/*
 * Binds TrainingTicketEntity records to rows: the name, plus check-in and check-out times
 * formatted by CMTool.getAllTime, or placeholder text when a time is missing.
 */
package cn.evvomex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import cn.evvomex.R;
import cn.evvomex.model.TrainingTicketEntity;
import cn.evvomex.utils.CMTool;
import cn.evvomex.utils.ViewHolder;

/**
 * 培训签到日志: 每行一名学员的姓名、入场和离场签到时间
 */
public class MyTrainPostSignRecordAdapter extends BaseAdapter {

    private final Context m_context;
    private final List<TrainingTicketEntity> m_listItems;
    private final int m_itemViewResource;

    /**
     * resource must hold text_name, text_enter_time and text_leave_time.
     */
    public MyTrainPostSignRecordAdapter(Context context, List<TrainingTicketEntity> data, int resource) {
        m_context = context;
        m_listItems = data;
        m_itemViewResource = resource;
    }

    @Override
    public int getCount() {
        return m_listItems.size();
    }

    @Override
    public Object getItem(int position) {
        return m_listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(m_context).inflate(m_itemViewResource, parent, false);
        }
        // A time of 0 or below means not yet signed: m_ulChecktinTime 0 shows "未签到", and any
        // positive value is formatted. In and out are checked separately, so a row can show an
        // entry time next to "未签退".
        TrainingTicketEntity entity = m_listItems.get(position);
        ((TextView) ViewHolder.get(convertView, R.id.text_name)).setText(entity.m_szUserName);
        ((TextView) ViewHolder.get(convertView, R.id.text_enter_time)).setText(
                entity.m_ulChecktinTime > 0 ? CMTool.getAllTime(entity.m_ulChecktinTime) : "未签到");
        ((TextView) ViewHolder.get(convertView, R.id.text_leave_time)).setText(
                entity.m_ulExitTime > 0 ? CMTool.getAllTime(entity.m_ulExitTime) : "未签退");
        return convertView;
    }
}
