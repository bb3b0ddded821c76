/*
 * Screen for the user's own group card; initialisation only sets its title.
 */
package cn.evvomex.activity.contacts.group;

import cn.evvomex.common.base.BaseActivity;

/**
 * 我的群名片
 */
public class GroupMemberSettingActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("我的群名片");
    }
}
