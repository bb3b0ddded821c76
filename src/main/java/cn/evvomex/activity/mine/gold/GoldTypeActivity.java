/*
 * Entrepreneurship coin screen whose only own step is setting its title.
 */
package cn.evvomex.activity.mine.gold;

import cn.evvomex.common.base.BaseActivity;

public class GoldTypeActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("创业金币");
    }
}
