/*
 * Business licence upload screen whose only own step is setting its title.
 */
package cn.evvomex.activity.mine.authentication;

import cn.evvomex.common.base.BaseActivity;

public class UploadAuthenticationInfoActivity extends BaseActivity {
    @Override
    protected void initVariables() {
        setTitle("上传营业执照");
    }
}
