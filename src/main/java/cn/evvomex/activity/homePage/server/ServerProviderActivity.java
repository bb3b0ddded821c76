/*
 * Shows the 服务商 screen, whose only handler opens the favourites list when the layout_collect row
 * is tapped. loadData fetches nothing and only switches the base activity to its success view.
 */
package cn.evvomex.activity.homePage.server;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import cn.evvomex.R;
import cn.evvomex.common.base.BaseActivity;

public class ServerProviderActivity extends BaseActivity {

    private RelativeLayout layoutCollect;

    @Override
    public int getMainLayout() {
        return R.layout.activity_my_place;
    }

    @Override
    protected void initVariables() {

    }
    @Override
    protected void initViews(Bundle savedInstanceState) {
        setTitle("服务商");
        layoutCollect=(RelativeLayout)findViewById(R.id.layout_collect);
        // Each tap builds a new intent for ServerProviderCollectActivity and starts it through the
        // base class's jumpActivity.
        layoutCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(ServerProviderActivity.this,ServerProviderCollectActivity.class);
                jumpActivity(intent);
            }
        });
    }
    @Override
    protected void loadData() {
        updateSuccessView();
    }

}
