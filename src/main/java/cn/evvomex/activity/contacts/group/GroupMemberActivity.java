/*
 * Group member list screen; initialisation only sets its title.
 */
package cn.evvomex.activity.contacts.group;

import cn.evvomex.common.base.BaseActivity;

/**
 * 群成员
 */
public class GroupMemberActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("群成员");
    }
}
