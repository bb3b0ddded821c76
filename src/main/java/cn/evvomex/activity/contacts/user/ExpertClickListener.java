package cn.evvomex.activity.contacts.user;

import static cn.evvomex.activity.contacts.user.UserInfoActivity.getImsUserInfo;

import android.content.Intent;
import android.view.View;

import cn.evvomex.R;
import cn.evvomex.activity.homePage.technology.ExpertViewActivity;
import cn.evvomex.utils.Cmd;

/**
 * Opens the expert page only for a user of the expert role.
 */
class ExpertClickListener implements View.OnClickListener
{
    final UserInfoActivity activity;

    ExpertClickListener(final UserInfoActivity userInfoActivity) {
        activity = userInfoActivity;
    }

    @Override
    public void onClick(final View v) {
        // Once the role is the expert one the "not enterprise" and "not service" tests are always
        // true, so the expert role alone decides.
        if (getImsUserInfo(activity).m_usRole != Cmd.IMS_USER_ROLE_ENTERPRISE &&
            getImsUserInfo(activity).m_usRole != Cmd.IMS_USER_ROLE_SERVICE &&
            getImsUserInfo(activity).m_usRole == Cmd.IMS_USER_ROLE_EXPERT) {
            Intent intent = new Intent(activity, ExpertViewActivity.class);
            intent.putExtra("userid", getImsUserInfo(activity).m_ulUserID);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }
}
