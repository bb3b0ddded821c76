/*
 * Feeds news titles to a scrolling notice, one row per ImsNews, using list_item_notice for every
 * row.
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
import cn.evvomex.model.ImsNews;

/**
 * 滚动公告的各条: 新闻标题
 */
public class NoticeAdapter extends BaseAdapter {

    private Context m_context;
    private List<ImsNews> m_list;

    /**
     * The list is kept by reference, so the adapter sees later changes to it.
     */
    public NoticeAdapter(Context context, List<ImsNews> list) {
        m_context = context;
        m_list = list;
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
            // list_item_notice must have a TextView as its root, since the row view itself is cast
            // and given the title.
            convertView = LayoutInflater.from(m_context).inflate(R.layout.list_item_notice, parent, false);
        }
        ((TextView) convertView).setText(m_list.get(position).m_szTitle);
        return convertView;
    }
}
