/*
 * Group member profile screen; initialisation only sets its title.
 */
package cn.evvomex.activity.contacts.group;

import cn.evvomex.common.base.BaseActivity;

/**
 * 群成员资料
 */
public class GroupMemberInfoActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("群成员资料");
    }
}
