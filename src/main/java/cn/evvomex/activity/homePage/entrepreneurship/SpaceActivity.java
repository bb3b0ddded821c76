/*
 * Venue detail screen whose only own step is setting its title.
 */
package cn.evvomex.activity.homePage.entrepreneurship;

import cn.evvomex.common.base.BaseActivity;

public class SpaceActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("场地详情");
    }
}
