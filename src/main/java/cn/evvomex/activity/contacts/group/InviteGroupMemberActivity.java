/*
 * Screen for inviting friends into a group; initialisation only sets its title.
 */
package cn.evvomex.activity.contacts.group;

import cn.evvomex.common.base.BaseActivity;

/**
 * 邀请好友入群
 */
public class InviteGroupMemberActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("邀请群成员");
    }
}
