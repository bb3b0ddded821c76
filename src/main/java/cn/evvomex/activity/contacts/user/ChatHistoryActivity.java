/*
 * Chat history screen; initialisation only sets its title.
 */
package cn.evvomex.activity.contacts.user;

import cn.evvomex.common.base.BaseActivity;

/**
 * 融云会话的聊天历史
 */
public class ChatHistoryActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("聊天历史");
    }
}
