/*
 * Trade agreement screen whose only own step is setting its title.
 */
package cn.evvomex.activity.mine.gold;

import cn.evvomex.common.base.BaseActivity;

public class RuleActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("交易协议");
    }
}
