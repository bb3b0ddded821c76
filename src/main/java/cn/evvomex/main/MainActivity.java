/*
 * Hosts the home page inside the main layout by starting MainPageActivity through the local
 * activity manager and adding its window view to the main_content frame.
 */
package cn.evvomex.main;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import cn.evvomex.R;
import cn.evvomex.activity.homePage.MainPageActivity;

/**
 * 主界面: 内嵌各页面的容器, 启动时内嵌首页
 */
public class MainActivity extends ActivityGroup {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because findViewById below looks up main_content in it.
        setContentView(R.layout.activity_main);
        ((FrameLayout) findViewById(R.id.main_content)).addView(getLocalActivityManager()
                .startActivity("MainPageActivity", new Intent(this, MainPageActivity.class)).getDecorView());
    }
}
