/*
 * Funding search screen whose only own step is setting its title.
 */
package cn.evvomex.activity.homePage.findmoney;

import cn.evvomex.common.base.BaseActivity;

public class FindMoneyActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("找资金");
    }
}
