/*
 * Sets a subclass-supplied title and caches the delete bar, so setVisible can toggle it without a
 * new lookup.
 */
package cn.evvomex.activity.homePage.training;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.evvomex.R;
import cn.evvomex.common.base.BaseFragment;

/**
 * 我的收藏的一页: 显示标题; 标题栏的删除按钮通过 setVisible() 打开或关闭删除模式
 */
abstract class MyCollectFragment extends BaseFragment {

    /**
     * Assigned in initViews, so setVisible must only be called after the views are built.
     */
    private View m_layoutDel;

    /** 页的标题 */
    protected abstract String getCollectTitle();

    @Override
    public int getMainLayout() {
        return R.layout.fragment_my_collect;
    }

    @Override
    protected void initVariables() {
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        ((TextView) getViewById(R.id.text_collect_title)).setText(getCollectTitle());
        m_layoutDel = getViewById(R.id.layout_del);
    }

    @Override
    protected void loadData() {
    }

    public void setVisible() {
        // Pure toggle: VISIBLE becomes GONE, and GONE or INVISIBLE both become VISIBLE.
        m_layoutDel.setVisibility(m_layoutDel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
