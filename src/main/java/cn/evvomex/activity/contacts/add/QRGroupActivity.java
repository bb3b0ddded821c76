/*
 * QR scan screen; initialisation only sets its title.
 */
package cn.evvomex.activity.contacts.add;

import cn.evvomex.common.base.BaseActivity;

public class QRGroupActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("扫一扫");
    }
}
