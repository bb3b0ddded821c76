/*
 * Sets a title in initVariables and adds nothing else to BaseActivity.
 */
package cn.evvomex.activity.login;

import cn.evvomex.common.base.BaseActivity;

/**
 * 引导页
 */
public class GuideActivity extends BaseActivity {

    @Override
    protected void initVariables() {
        setTitle("引导");
    }
}
