/*
 * Payment method screen for online training that only sets its title.
 */
package cn.evvomex.activity.homePage.training;

import cn.evvomex.common.base.BaseActivity;

public class OnlinePayTypeActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("选择支付方式");
    }
}
