/*
 * Screen for viewing a large image; initialisation only sets its title.
 */
package cn.evvomex.activity.contacts;

import cn.evvomex.common.base.BaseActivity;

/**
 * 查看大图
 */
public class BigImageViewActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("查看图片");
    }
}
