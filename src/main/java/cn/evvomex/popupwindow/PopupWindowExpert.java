/*
 * Single-column expert title picker that passes the expert_titles string array and the current
 * title to PopupWindowSelect, which does all display and selection handling.
 */
package cn.evvomex.popupwindow;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView.OnItemClickListener;

import cn.evvomex.R;

/**
 * 专家职称: 所选由 SelectType 的 szPlace 交出
 */
public class PopupWindowExpert extends PopupWindowSelect {

    public PopupWindowExpert(Activity context, View v, float density, OnItemClickListener itemClickListener, String szTitle) {
        super(context, context.getResources().getStringArray(R.array.expert_titles), szTitle);
    }
}
