/*
 * Screen for a personal verification under review; it only sets the title.
 */
package cn.evvomex.activity.mine.authentication;

import cn.evvomex.common.base.BaseActivity;

public class AuthPersonCheckingActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("个人认证审核中");
    }
}
