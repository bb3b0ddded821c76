/*
 * Service agency screen whose only own step is setting its title.
 */
package cn.evvomex.activity.homePage.server;

import cn.evvomex.common.base.BaseActivity;

public class ServerAgencyActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("服务机构");
    }
}
