package cn.evvomex.main;

import android.app.ActivityGroup;
import android.os.Bundle;

import cn.evvomex.R;

/**
 * 主界面: 内嵌各页面的容器
 */
public class MainActivity extends ActivityGroup {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
