/*
 * Project search screen; initVariables only sets the title, nothing else runs.
 */
package cn.evvomex.activity.homePage.findProject;

import cn.evvomex.common.base.BaseActivity;

public class FindProjectNewActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("找项目");
    }
}
