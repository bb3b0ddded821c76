/*
 * Payment password recovery screen; initVariables only sets the title.
 */
package cn.evvomex.activity.mine.gold;

import cn.evvomex.common.base.BaseActivity;

public class GetBackPasswordActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("找回支付密码");
    }
}
