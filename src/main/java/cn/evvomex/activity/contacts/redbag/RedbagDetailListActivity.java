/*
 * Red packet claim details screen; initialisation only sets its title.
 */
package cn.evvomex.activity.contacts.redbag;

import cn.evvomex.common.base.BaseActivity;

/**
 * 红包领取详情
 */
public class RedbagDetailListActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("红包详情");
    }
}
