/*
 * Handles a tap on the add-friend control of the user page. It turns away adding yourself or an
 * existing friend with a toast. Otherwise it asks for a note of up to 30 characters in a dialog,
 * whose send button hands that text field to SendRequestListener. The kept activity lets that
 * listener reach the shown user and the application.
 */
package cn.evvomex.activity.contacts.user;

import static cn.evvomex.activity.contacts.user.UserInfoActivity.getImsUserInfo;
import static cn.evvomex.activity.contacts.user.UserInfoActivity.getMyApplication;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

class AddFriendClickListener implements View.OnClickListener
{
    final UserInfoActivity activity;

    AddFriendClickListener(final UserInfoActivity userInfoActivity) {
        activity = userInfoActivity;
    }

    @Override
    public void onClick(View v) {

        // The shown user's id is compared with the logged-in id first, so a self-add never reaches
        // the friend check or the dialog.
        if (getImsUserInfo(activity).m_ulUserID == getMyApplication(activity).GetLocalUserID()) {
            activity.toast("不能加自己为好友！");
        } else if (getMyApplication(activity).m_IMCImpl.IsMyFriend(getImsUserInfo(activity).m_ulUserID)) {
            activity.toast("你与对方已是好友");
        } else {

            final EditText input = new EditText(activity);
            input.setHint("最多30字");
            // The length filter caps both typing and pasting at 30 characters, matching the hint;
            // SendRequestListener reads this same EditText when send is pressed.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("备注信息").setIcon(android.R.drawable.ic_dialog_info)
                    .setView(input)
                    .setNegativeButton("取消", null);
            builder.setPositiveButton("发送", new SendRequestListener(this, input));
            builder.show();
        }
    }
}
