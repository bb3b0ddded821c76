/*
 * Screen for changing a group's region; initialisation only sets its title.
 */
package cn.evvomex.activity.contacts.group;

import cn.evvomex.common.base.BaseActivity;

/**
 * 修改群地区
 */
public class SetGroupRegionActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("群地区");
    }
}
