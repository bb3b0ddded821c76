/*
 * Order detail screen; the title is all this class sets itself.
 */
package cn.evvomex.activity.mine.gold;

import cn.evvomex.common.base.BaseActivity;

public class MyOrderDetailActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("订单详情");
    }
}
