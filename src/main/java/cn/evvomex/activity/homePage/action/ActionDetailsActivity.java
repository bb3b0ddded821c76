/*
 * Activity detail screen; initialisation only sets its title.
 */
package cn.evvomex.activity.homePage.action;

import cn.evvomex.common.base.BaseActivity;

public class ActionDetailsActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("活动详情");
    }
}
