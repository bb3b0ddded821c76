/*
 * Screen that sets the same service agency title and nothing else.
 */
package cn.evvomex.activity.homePage.server;

import cn.evvomex.common.base.BaseActivity;

public class ServerSpaceActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("服务机构");
    }
}
