/*
 * Home search screen; initialisation only sets its title.
 */
package cn.evvomex.activity.homePage;

import cn.evvomex.common.base.BaseActivity;

public class HomeSearchActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("搜索");
    }
}
