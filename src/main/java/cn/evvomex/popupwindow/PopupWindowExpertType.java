/*
 * Single-column expert type picker that passes the expert_types string array and the current type
 * to PopupWindowSelect, which does all display and selection handling.
 */
package cn.evvomex.popupwindow;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView.OnItemClickListener;

import cn.evvomex.R;

/**
 * 专家类型: 所选由 SelectType 的 szPlace 交出
 */
public class PopupWindowExpertType extends PopupWindowSelect {

    public PopupWindowExpertType(Activity context, View v, float density, OnItemClickListener itemClickListener, String szType) {
        super(context, context.getResources().getStringArray(R.array.expert_types), szType);
    }
}
