/*
 * Forwards every argument unchanged to PopupWindowArea, so it behaves exactly as that three-column
 * area picker and reports through the same SelectType.
 */
package cn.evvomex.popupwindow;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView.OnItemClickListener;

/**
 * 专家的地区筛选, 同 PopupWindowArea
 */
public class PopupWindowTechnologyArea extends PopupWindowArea {

    public PopupWindowTechnologyArea(Activity context, View v, float density, OnItemClickListener itemClickListener, String szKey, boolean bPlace) {
        super(context, v, density, itemClickListener, szKey, bPlace);
    }
}
