/*
 * Binds a list of ActionListEntity to rows inflated from the layout id passed in. The list is held
 * by reference, so the caller's later changes show on the next getView.
 */
package cn.evvomex.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import cn.evvomex.R;
import cn.evvomex.model.ActionListEntity;
import cn.evvomex.utils.ViewHolder;
import cn.evvomex.utils.imageutil.ImageLoaderUtil;

/**
 * 创业活动行: 图片、标题、时间和地点
 */
public class ActionListAdapter extends BaseAdapter {

    private Activity m_activity;
    private List<ActionListEntity> m_list;
    private int m_nLayout;

    /**
     * nLayout must contain image_action, text_title, text_time and text_address, which getView
     * looks up.
     */
    public ActionListAdapter(Activity activity, List<ActionListEntity> list, int nLayout) {
        m_activity = activity;
        m_list = list;
        m_nLayout = nLayout;
    }

    @Override
    public int getCount() {
        return m_list.size();
    }

    @Override
    public Object getItem(int position) {
        return m_list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; every field is rebound below, so no stale value
        // survives.
        if (convertView == null) {
            convertView = m_activity.getLayoutInflater().inflate(m_nLayout, parent, false);
        }
        ActionListEntity entity = m_list.get(position);
        ImageView imageAction = ViewHolder.get(convertView, R.id.image_action);
        TextView textTitle = ViewHolder.get(convertView, R.id.text_title);
        TextView textTime = ViewHolder.get(convertView, R.id.text_time);
        TextView textAddress = ViewHolder.get(convertView, R.id.text_address);
        ImageLoaderUtil.defaultImage(imageAction, entity.m_szImage);
        textTitle.setText(entity.m_szTitle);
        textTime.setText(entity.m_szTime);
        textAddress.setText(entity.m_szAddress);
        return convertView;
    }
}
