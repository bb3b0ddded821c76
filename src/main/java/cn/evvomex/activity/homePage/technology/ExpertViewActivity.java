/*
 * Sets the title in initVariables and adds nothing else to BaseActivity.
 */
package cn.evvomex.activity.homePage.technology;

import cn.evvomex.common.base.BaseActivity;

/**
 * 专家主页
 */
public class ExpertViewActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("专家主页");
    }
}
