package cn.evvomex.activity.contacts.redbag;

import cn.evvomex.common.base.BaseActivity;

/**
 * 给好友发红包
 */
public class RedbagUserGrantActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("发红包");
    }
}
