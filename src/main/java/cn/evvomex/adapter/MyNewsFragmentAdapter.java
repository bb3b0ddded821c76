/*
 * Binds ImsNews items to rows of the given layout: the title is parsed as HTML so marked keywords
 * keep their colour, and the collected badge shows only when m_ulIsCollection is 1.
 */
package cn.evvomex.adapter;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import cn.evvomex.R;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.model.ImsNews;
import cn.evvomex.utils.ViewHolder;

/**
 * 资讯行: 标题(可含标红的关键字)、发文部门、时间和收藏标记
 */
public class MyNewsFragmentAdapter extends BaseAdapter {

    /**
     * Used only for its layout inflater.
     */
    private BaseActivity m_activity;
    private List<ImsNews> m_list;
    private int m_nLayout;

    /** bEdit: 收藏页的编辑状态, 资讯列表为 false */
    public MyNewsFragmentAdapter(BaseActivity activity, List<ImsNews> list, int nLayout, boolean bEdit) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are fully rebound, visibility included, so a reused row cannot keep a
        // stale badge.
        if (convertView == null) {
            convertView = m_activity.getLayoutInflater().inflate(m_nLayout, parent, false);
        }
        ImsNews news = m_list.get(position);
        TextView textTitle = ViewHolder.get(convertView, R.id.text_title);
        TextView textDepartment = ViewHolder.get(convertView, R.id.text_department);
        TextView textTime = ViewHolder.get(convertView, R.id.text_time);
        TextView textCollect = ViewHolder.get(convertView, R.id.text_collect);
        // Html.fromHtml turns markup in the title into styled text; a plain title shows unchanged,
        // though entities such as &amp; are decoded.
        textTitle.setText(Html.fromHtml(news.m_szTitle));
        textDepartment.setText(news.m_szDepartment);
        textTime.setText(news.m_szPublishTime);
        // Any value other than 1 hides the badge with GONE, so the row closes up instead of
        // leaving a gap.
        textCollect.setVisibility(news.m_ulIsCollection == 1 ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
