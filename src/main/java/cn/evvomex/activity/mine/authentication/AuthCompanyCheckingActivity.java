/*
 * Screen shown while company verification is under review; sets its title only.
 */
package cn.evvomex.activity.mine.authentication;

import cn.evvomex.common.base.BaseActivity;

public class AuthCompanyCheckingActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("企业认证审核中");
    }
}
