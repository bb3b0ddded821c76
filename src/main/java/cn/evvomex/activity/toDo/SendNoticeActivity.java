/*
 * Only sets its title; no notice is built or sent by this class.
 */
package cn.evvomex.activity.toDo;

import cn.evvomex.common.base.BaseActivity;

/**
 * 发送通知
 */
public class SendNoticeActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("发送通知");
    }
}
