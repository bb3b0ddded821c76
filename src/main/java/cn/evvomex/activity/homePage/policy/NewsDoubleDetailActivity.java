/*
 * Detail screen in the policy section that only sets its title.
 */
package cn.evvomex.activity.homePage.policy;

import cn.evvomex.common.base.BaseActivity;

public class NewsDoubleDetailActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("安徽双创");
    }
}
