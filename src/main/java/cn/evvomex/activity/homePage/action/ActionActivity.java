/*
 * Activity listing screen; initialisation only sets its title.
 */
package cn.evvomex.activity.homePage.action;

import cn.evvomex.common.base.BaseActivity;

public class ActionActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("找活动");
    }
}
