/*
 * Lays out every adapter row as a child of a vertical LinearLayout, so all rows show at full
 * height inside a scroll view. setAdapter and notifyChange rebuild all children and wire each to
 * the click listener.
 */
package cn.evvomex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * 放在 ScrollView 里的列表: 按适配器逐行排开, notifyChange 后重新生成各行
 */
public class MyListViewInScroview extends LinearLayout {

    public interface MyOnItemClickListener {
        void onItemClick(ViewGroup parent, View view, int position, Object object);
    }

    private BaseAdapter m_adapter;
    private MyOnItemClickListener m_listener;

    public MyListViewInScroview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(BaseAdapter adapter) {
        m_adapter = adapter;
        notifyChange();
    }

    public void setOnItemClickListener(MyOnItemClickListener listener) {
        m_listener = listener;
    }

    /** 数据变化后重新生成各行 */
    public void notifyChange() {
        // Removing all children first keeps old rows from staying after the data shrinks;
        // m_adapter must already be set.
        removeAllViews();
        for (int i = 0; i < m_adapter.getCount(); i++) {
            final int position = i;
            // null convertView makes the adapter build a fresh view for every row on each rebuild;
            // nothing is recycled.
            final View view = m_adapter.getView(i, null, this);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so setting it after setAdapter still
                    // works.
                    if (m_listener != null) {
                        m_listener.onItemClick(MyListViewInScroview.this, view, position, m_adapter.getItem(position));
                    }
                }
            });
            addView(view);
        }
    }
}
