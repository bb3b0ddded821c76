package cn.evvomex.activity.contacts.group;

import cn.evvomex.common.base.BaseActivity;

/**
 * 与好友发起群聊
 */
public class FastCreateGroupActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("发起群聊");
    }
}
