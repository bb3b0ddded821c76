/*
 * Adds no behaviour to PopupwindowTypeListAdapter; the constructor passes all three arguments
 * straight through.
 */
package cn.evvomex.adapter;

import android.app.Activity;

import java.util.List;

/**
 * 系统(部门)弹窗的选项, 同 PopupwindowTypeListAdapter
 */
public class PopupwindowSystemListAdapter extends PopupwindowTypeListAdapter {

    public PopupwindowSystemListAdapter(Activity activity, List<String> list, int nLayout) {
        super(activity, list, nLayout);
    }
}
