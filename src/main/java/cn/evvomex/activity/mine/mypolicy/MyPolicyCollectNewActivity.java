/*
 * Sets the general collection title; nothing else is added to BaseActivity.
 */
package cn.evvomex.activity.mine.mypolicy;

import cn.evvomex.common.base.BaseActivity;

/**
 * 我收藏的政策
 */
public class MyPolicyCollectNewActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("我的收藏");
    }
}
