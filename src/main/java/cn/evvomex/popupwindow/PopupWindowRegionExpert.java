/*
 * Single-column expert field picker that passes the expert_regions string array and the current
 * field to PopupWindowSelect, which does all display and selection handling.
 */
package cn.evvomex.popupwindow;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView.OnItemClickListener;

import cn.evvomex.R;

/**
 * 专家领域: 所选由 SelectType 的 szPlace 交出
 */
public class PopupWindowRegionExpert extends PopupWindowSelect {

    public PopupWindowRegionExpert(Activity context, View v, float density, OnItemClickListener itemClickListener, String szRegion) {
        super(context, context.getResources().getStringArray(R.array.expert_regions), szRegion);
    }
}
