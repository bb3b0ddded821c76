package cn.evvomex.activity.contacts.add;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import cn.evvomex.MyApplication;

/**
 * Dialog button handler that sends a join request using the group and activity held by the
 * JoinGroupClickListener that opened the dialog, with the typed text as the reason.
 */
class JoinGroupDialogListener implements DialogInterface.OnClickListener{
    final JoinGroupClickListener clickListener;
    final EditText input;

    JoinGroupDialogListener(JoinGroupClickListener listener, EditText text){
        clickListener = listener;
        input = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which){
        ((MyApplication) clickListener.groupActivity.getApplication()).m_GroupMgrImpl.JoinGroup(clickListener.groupInfo.m_ulGroupID, clickListener.groupInfo.m_ulCreatorID, input.getText().toString());

        // The confirmation is shown right away, without waiting for any server result from
        // JoinGroup.
        AlertDialog.Builder builder = new AlertDialog.Builder(clickListener.groupActivity);
        builder.setMessage("已发送请求");
        builder.setPositiveButton("确认", null);
        builder.create();
        builder.show();
    }
}
