/*
 * Picks the department list for PopupWindowZWTOrgSystem: the central systems array when szArea is
 * "中央", otherwise the policy systems array; a null szArea takes the second branch.
 */
package cn.evvomex.popupwindow;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView.OnItemClickListener;

import cn.evvomex.R;

/**
 * 系统(发文部门): 地区为 "中央" 时列出部委, 否则列出省直部门; 所选由 SelectType 的 szDepartment 交出
 */
public class PopupWindowSystem extends PopupWindowZWTOrgSystem {

    public PopupWindowSystem(Activity context, View v, float density, OnItemClickListener itemClickListener, String szDepartment, String szArea) {
        super(context, v, density, itemClickListener, szDepartment, context.getResources().getStringArray(
                "中央".equals(szArea) ? R.array.policy_central_systems : R.array.policy_systems));
    }
}
