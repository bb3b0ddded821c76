/*
 * Shared base for title-only policy tabs: subclasses return the text from getPlainTitle, and
 * initViews writes it into text_plain_title.
 */
package cn.evvomex.activity.homePage.policy;

import android.os.Bundle;
import android.widget.TextView;

import cn.evvomex.R;
import cn.evvomex.common.base.BaseFragment;

/**
 * 政策页中只显示标题的一页
 */
abstract class NewsPlainFragment extends BaseFragment {

    /**
     * The only member a subclass must supply; it is read each time initViews builds the views.
     */
    protected abstract String getPlainTitle();

    @Override
    public int getMainLayout() {
        return R.layout.fragment_news_plain;
    }

    @Override
    protected void initVariables() {
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        ((TextView) getViewById(R.id.text_plain_title)).setText(getPlainTitle());
    }

    @Override
    protected void loadData() {
    }
}
