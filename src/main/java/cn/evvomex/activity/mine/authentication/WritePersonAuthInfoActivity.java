/*
 * Personal verification form screen; only the title is set by this class.
 */
package cn.evvomex.activity.mine.authentication;

import cn.evvomex.common.base.BaseActivity;

public class WritePersonAuthInfoActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("个人认证");
    }
}
