/*
 * Screen for editing group information; initialisation only sets its title.
 */
package cn.evvomex.activity.contacts.group;

import cn.evvomex.common.base.BaseActivity;

/**
 * 修改群资料
 */
public class SetGroupInfoTextActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("修改群资料");
    }
}
