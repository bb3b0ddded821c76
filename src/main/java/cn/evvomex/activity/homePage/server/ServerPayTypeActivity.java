/*
 * Payment method screen for services that only sets its title.
 */
package cn.evvomex.activity.homePage.server;

import cn.evvomex.common.base.BaseActivity;

public class ServerPayTypeActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("选择支付方式");
    }
}
