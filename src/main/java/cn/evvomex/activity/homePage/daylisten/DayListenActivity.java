/*
 * Daily-listen screen whose only own step is setting its title.
 */
package cn.evvomex.activity.homePage.daylisten;

import cn.evvomex.common.base.BaseActivity;

public class DayListenActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("每日一听");
    }
}
