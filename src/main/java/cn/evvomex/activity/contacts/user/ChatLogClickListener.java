/*
 * Opens the chat-log screen for the shown user, passing that user as a parcelable extra under the
 * same key UserInfoActivity reads its own user from.
 */
package cn.evvomex.activity.contacts.user;

import static cn.evvomex.activity.contacts.user.UserInfoActivity.getImsUserInfo;
import static cn.evvomex.activity.contacts.user.UserInfoActivity.getMyApplication;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.evvomex.R;
import cn.evvomex.model.ImsUserInfo;

class ChatLogClickListener implements View.OnClickListener
{
    final UserInfoActivity activity;

    ChatLogClickListener(final UserInfoActivity userInfoActivity)
    {
        activity = userInfoActivity;
    }

    @Override
    public void onClick(View v) {
        // The user is looked up again in the application's store by id, not taken from the page,
        // so the extra can be null when the store has no entry for that id.
        ImsUserInfo imsUserInfo = getMyApplication(activity).GetUserInfo(getImsUserInfo(activity).m_ulUserID);
        Intent intent = new Intent(activity, ShowUserChatLogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("cn.evvomex.ImsUserInfo", imsUserInfo);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, 10);
        // The transition is overridden right after the start, so the new screen slides in from the
        // right.
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
}
