/*
 * Popup option list whose entries come from the expert_regions string array; setSelectedPos only
 * forwards to setSelectItem to pick the red row.
 */
package cn.evvomex.adapter;

import android.app.Activity;

import java.util.Arrays;

import cn.evvomex.R;

/**
 * 专家领域列表, 第 0 项为 "全部"
 */
public class MyExpertRegionAdapter extends PopupwindowTypeListAdapter {

    public MyExpertRegionAdapter(Activity activity) {
        super(activity, Arrays.asList(activity.getResources().getStringArray(R.array.expert_regions)),
                R.layout.list_item_popupwind_palace);
    }

    public void setSelectedPos(int position) {
        setSelectItem(position);
    }
}
