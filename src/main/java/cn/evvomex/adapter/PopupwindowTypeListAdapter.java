/*
 * Tracks one selected position, starting at -1 so no row is highlighted. setSelectItem only stores
 * it, so the list has to be redrawn before the colour changes.
 */
package cn.evvomex.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import cn.evvomex.R;

/**
 * 筛选弹窗的一列选项: 行布局即一个 TextView, 选中的一项红色显示
 */
public class PopupwindowTypeListAdapter extends BaseAdapter {

    private Activity m_activity;
    private List<String> m_list;
    private int m_nLayout;
    private int m_nSelectItem = -1;

    public PopupwindowTypeListAdapter(Activity activity, List<String> list, int nLayout) {
        m_activity = activity;
        m_list = list;
        m_nLayout = nLayout;
    }

    public void setSelectItem(int nSelectItem) {
        m_nSelectItem = nSelectItem;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = m_activity.getLayoutInflater().inflate(m_nLayout, parent, false);
        }
        TextView textView = (TextView) convertView;
        textView.setText(m_list.get(position));
        // The colour is set for every row, not just the selected one, so recycled rows lose an old
        // red; e.g. with selection 2, row 2 is red and rows 0, 1 and 3 use tvc3.
        textView.setTextColor(m_activity.getResources().getColor(position == m_nSelectItem ? R.color.red : R.color.tvc3));
        return convertView;
    }
}
