/*
 * Service search screen; initVariables sets the title and nothing more.
 */
package cn.evvomex.activity.homePage.server;

import cn.evvomex.common.base.BaseActivity;

public class ServerNewActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("找服务");
    }
}
