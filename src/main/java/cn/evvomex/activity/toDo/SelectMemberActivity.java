package cn.evvomex.activity.toDo;

import cn.evvomex.common.base.BaseActivity;

/**
 * 选择转发的联系人
 */
public class SelectMemberActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("选择联系人");
    }
}
