/*
 * Add-contact screen; initialisation only sets its title.
 */
package cn.evvomex.activity.contacts.add;

import cn.evvomex.common.base.BaseActivity;

public class AddContactActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("添加联系人");
    }
}
