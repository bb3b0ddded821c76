/*
 * Detail web page screen; initialisation only sets its title.
 */
package cn.evvomex.activity.homePage;

import cn.evvomex.common.base.BaseActivity;

public class MainWebActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("详情");
    }
}
