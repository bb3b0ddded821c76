/*
 * ListView that adds a footer text row and drives two callbacks. A downward drag that starts with
 * the list at its top and ends more than the refresh distance lower calls onRefresh; scrolling the
 * footer into view or tapping it calls onLoad when more data is flagged and nothing is in
 * progress. The caller ends each phase with the complete methods, and ShowState rewrites the
 * footer text after every state or data change.
 */
package cn.evvomex.view.pulltorefreshlv;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、滑到底部加载更多的列表; 没有头部行, 点击位置就是数据下标
 */
public class PullRefreshListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnPullListener {
        void onRefresh();

        void onLoad();
    }

    /** 下拉超过该距离(px)松开后刷新 */
    private static final int REFRESH_DISTANCE = 120;

    private OnPullListener m_listener;
    private final TextView m_textFooter;
    private boolean m_bHasMoreData = false;
    private boolean m_bLoading = false;
    private boolean m_bRefreshing = false;
    private boolean m_bPullRefreshEnable = true;
    private boolean m_bPullLoadEnabled = true;
    /**
     * -1 marks a gesture that began away from the top, which disables refresh for that drag.
     */
    private float m_fDownY = -1;

    public PullRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_textFooter = new TextView(context);
        m_textFooter.setGravity(Gravity.CENTER);
        m_textFooter.setPadding(0, 30, 0, 30);
        m_textFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Load();
            }
        });
        // The footer is not selectable, so taps reach only its own listener; it is added before
        // any adapter so ListView wraps the adapter with it.
        addFooterView(m_textFooter, null, false);
        // The list listens to its own scroll to start loading.
        super.setOnScrollListener(this);
        ShowState();
    }

    /** 数据变化时更新底部文字(没有数据时为 "暂无数据") */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter != null) {
            // A new observer is registered on the raw adapter on each call, so
            // notifyDataSetChanged updates the footer text, for example from no data to load more.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    ShowState();
                }
            });
        }
        ShowState();
    }

    public void setOnPullListener(OnPullListener listener) {
        m_listener = listener;
    }

    public void setHasMoreData(boolean bHasMoreData) {
        m_bHasMoreData = bHasMoreData;
        ShowState();
    }

    public void setRefreshing(boolean bRefreshing) {
        m_bRefreshing = bRefreshing;
        ShowState();
    }

    public void onRefreshComplete() {
        setRefreshing(false);
    }

    public void onLoadComplete() {
        m_bLoading = false;
        ShowState();
    }

    /** 刷新和加载都结束 */
    public void onComplete() {
        m_bRefreshing = false;
        m_bLoading = false;
        ShowState();
    }

    /** 是否允许下拉刷新 */
    public void setPullRefreshEnable(boolean bEnable) {
        m_bPullRefreshEnable = bEnable;
    }

    /** 是否允许加载下一页 */
    public void setPullLoadEnabled(boolean bEnable) {
        m_bPullLoadEnabled = bEnable;
    }

    private void ShowState() {
        if (m_bRefreshing) {
            m_textFooter.setText("正在刷新...");
        } else if (m_bLoading) {
            m_textFooter.setText("正在加载...");
        } else if (getAdapter() == null || getAdapter().getCount() <= getFooterViewsCount()) {
            // Reached when the footer-wrapped adapter's count, which includes the footer, is no
            // larger than the footer count, meaning no data rows.
            m_textFooter.setText("暂无数据");
        } else {
            m_textFooter.setText(m_bHasMoreData ? "加载更多" : "没有更多了");
        }
    }

    private void Load() {
        // Every guard must pass; setting m_bLoading before the callback keeps onScroll, which
        // fires repeatedly, from requesting the same page again.
        if (m_listener != null && m_bPullLoadEnabled && m_bHasMoreData && !m_bLoading && !m_bRefreshing) {
            m_bLoading = true;
            ShowState();
            m_listener.onLoad();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // At top means the first row is shown and not scrolled partly above the list edge,
                // or the list has no children.
                boolean bAtTop = getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
                m_fDownY = bAtTop ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_UP:
                // Example: down at 200 and up at 350 moves 150, over the 120 threshold, so refresh
                // starts; 300 to 350 does not.
                if (m_fDownY >= 0 && ev.getY() - m_fDownY > REFRESH_DISTANCE && m_listener != null && m_bPullRefreshEnable && !m_bRefreshing) {
                    setRefreshing(true);
                    m_listener.onRefresh();
                }
                m_fDownY = -1;
                break;
            default:
                break;
        }
        // The event is always passed on so ordinary scrolling and clicks keep working.
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /** 底部可见时加载下一页 */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount includes the footer; with 15 rows plus footer, first 10 and 6 visible
        // give 16 >= 16, so a load is attempted.
        if (totalItemCount > getFooterViewsCount() && firstVisibleItem + visibleItemCount >= totalItemCount) {
            Load();
        }
    }
}
