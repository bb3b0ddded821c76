/*
 * Sets only the title; this class itself sends and loads nothing.
 */
package cn.evvomex.activity.mine;

import cn.evvomex.common.base.BaseActivity;

/**
 * 投诉与反馈
 */
public class FeedbackActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("我要投诉");
    }
}
