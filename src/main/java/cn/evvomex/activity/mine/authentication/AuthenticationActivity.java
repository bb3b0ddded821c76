/*
 * Verification entry screen whose only own step is setting its title.
 */
package cn.evvomex.activity.mine.authentication;

import cn.evvomex.common.base.BaseActivity;

public class AuthenticationActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("认证");
    }
}
