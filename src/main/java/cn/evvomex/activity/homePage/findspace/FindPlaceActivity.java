/*
 * Venue search screen; the title is all this class sets itself.
 */
package cn.evvomex.activity.homePage.findspace;

import cn.evvomex.common.base.BaseActivity;

public class FindPlaceActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("找场地");
    }
}
