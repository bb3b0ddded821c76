/*
 * Training search screen whose only own step is setting its title.
 */
package cn.evvomex.activity.homePage.training;

import cn.evvomex.common.base.BaseActivity;

public class TrainingActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("找培训");
    }
}
