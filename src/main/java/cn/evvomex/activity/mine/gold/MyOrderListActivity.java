/*
 * Order list screen whose only own step is setting its title.
 */
package cn.evvomex.activity.mine.gold;

import cn.evvomex.common.base.BaseActivity;

public class MyOrderListActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("我的订单");
    }
}
