/*
 * Group files screen; initialisation only sets its title.
 */
package cn.evvomex.activity.contacts.group;

import cn.evvomex.common.base.BaseActivity;

/**
 * 群文件
 */
public class GroupFileHelperActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("群文件");
    }
}
