/*
 * Opens a RongIM private chat with the shown user, using the user id as text for the conversation
 * target and the nickname as its title. It then finishes the user page with the slide animation.
 */
package cn.evvomex.activity.contacts.user;

import static cn.evvomex.activity.contacts.user.UserInfoActivity.getImsUserInfo;

import android.view.View;

import cn.evvomex.R;

import io.rong.imkit.RongIM;

class StartChatClickListener implements View.OnClickListener
{
    final UserInfoActivity activity;

    StartChatClickListener(final UserInfoActivity userInfoActivity)
    {
        activity = userInfoActivity;
    }

    @Override
    public void onClick(final View v) {
        RongIM.getInstance().startPrivateChat(activity, getImsUserInfo(activity).m_ulUserID+"", getImsUserInfo(activity).m_szNickName);
        activity.finish();
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
}
