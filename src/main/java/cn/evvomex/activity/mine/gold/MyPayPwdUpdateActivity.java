/*
 * Payment password setup screen; initVariables sets the title and nothing more.
 */
package cn.evvomex.activity.mine.gold;

import cn.evvomex.common.base.BaseActivity;

public class MyPayPwdUpdateActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("设置支付密码");
    }
}
