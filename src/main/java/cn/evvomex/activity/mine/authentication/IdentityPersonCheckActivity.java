/*
 * Personal identity check screen; it shares its title text with the company one.
 */
package cn.evvomex.activity.mine.authentication;

import cn.evvomex.common.base.BaseActivity;

public class IdentityPersonCheckActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("身份验证");
    }
}
