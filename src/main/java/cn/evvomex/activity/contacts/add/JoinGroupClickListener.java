/*
 * Click handler for a join-group button. If the group manager already has the group, it only shows
 * a notice; otherwise it asks for a remark of up to 30 characters and passes the input to
 * JoinGroupDialogListener when Send is pressed.
 */
package cn.evvomex.activity.contacts.add;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import cn.evvomex.MyApplication;
import cn.evvomex.model.ImsGroupInfo;

/**
 * 申请加群: 已是成员时提示, 否则弹出备注输入框, 其"发送"按钮为 JoinGroupDialogListener
 */
class JoinGroupClickListener implements View.OnClickListener {
    /**
     * Package-visible so that JoinGroupDialogListener, which receives this object, can read the
     * activity and the group.
     */
    final Activity groupActivity;
    final ImsGroupInfo groupInfo;

    JoinGroupClickListener(Activity activity, ImsGroupInfo info) {
        groupActivity = activity;
        groupInfo = info;
    }

    @Override
    public void onClick(View v) {
        // Being a member is judged by GetGroupInfo returning non-null.
        if (((MyApplication) groupActivity.getApplication()).GetGroupInfo(groupInfo.m_ulGroupID) != null) {
            new AlertDialog.Builder(groupActivity).setMessage("您已经加入了该群").setPositiveButton("确认", null).show();
            return;
        }
        EditText input = new EditText(groupActivity);
        input.setHint("最多30字");
        // The length filter limits both typed and pasted text to 30 characters, which matches the
        // hint.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        new AlertDialog.Builder(groupActivity).setTitle("备注信息").setIcon(android.R.drawable.ic_dialog_info).setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("发送", new JoinGroupDialogListener(this, input)).show();
    }
}
