/*
 * Company home page screen; initialisation only sets its title.
 */
package cn.evvomex.activity.contacts;

import cn.evvomex.common.base.BaseActivity;

/**
 * 企业主页
 */
public class CompanyActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("企业主页");
    }
}
