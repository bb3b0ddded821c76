/*
 * Sends a friend request when the note dialog's send button is pressed. The shown user's id and
 * the typed note go to the application's IM object through AddFriend, and then a small
 * confirmation dialog is shown.
 */
package cn.evvomex.activity.contacts.user;

import static cn.evvomex.activity.contacts.user.UserInfoActivity.getImsUserInfo;
import static cn.evvomex.activity.contacts.user.UserInfoActivity.getMyApplication;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

class SendRequestListener implements DialogInterface.OnClickListener
{
    final AddFriendClickListener owner;
    final EditText input;

    SendRequestListener(final AddFriendClickListener addFriendListener, final EditText text) {
        owner = addFriendListener;
        input = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The note is read when the button is pressed, not when the dialog was built, and nothing
        // here stops it from being empty.
        getMyApplication(owner.activity).m_IMCImpl.AddFriend(getImsUserInfo(owner.activity).m_ulUserID, input.getText().toString());
        AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
        builder.setMessage("已发送好友请求");
        builder.setPositiveButton("确认", null);
        builder.create();
        builder.show();
    }
}
