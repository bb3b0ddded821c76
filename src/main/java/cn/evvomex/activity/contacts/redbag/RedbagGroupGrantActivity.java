package cn.evvomex.activity.contacts.redbag;

import cn.evvomex.common.base.BaseActivity;

/**
 * 发群红包
 */
public class RedbagGroupGrantActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("发群红包");
    }
}
