/*
 * Hands the activity and the shown user's id to CMTool.jumpContact when the contact control is
 * tapped; the listener keeps no state beyond that activity.
 */
package cn.evvomex.activity.contacts.user;

import static cn.evvomex.activity.contacts.user.UserInfoActivity.getImsUserInfo;

import android.view.View;

import cn.evvomex.utils.CMTool;

class ContactClickListener implements View.OnClickListener
{
    final UserInfoActivity activity;

    ContactClickListener(final UserInfoActivity userInfoActivity)
    {
        activity = userInfoActivity;
    }

    @Override
    public void onClick(final View v)
    {
        CMTool.jumpContact(activity, getImsUserInfo(activity).m_ulUserID);
    }
}
