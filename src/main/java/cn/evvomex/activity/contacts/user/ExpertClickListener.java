package cn.evvomex.activity.contacts.user;

import static cn.evvomex.activity.contacts.user.UserInfoActivity.getImsUserInfo;

import android.content.Intent;
import android.view.View;

import cn.evvomex.R;
import cn.evvomex.activity.homePage.technology.ExpertViewActivity;

/**
 * Opens the expert page only when the role is 4.
 */
class ExpertClickListener implements View.OnClickListener
{
    final UserInfoActivity activity;

    ExpertClickListener(final UserInfoActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onClick(final View v) {
        // Once the role equals 4 the two "not 2" and "not 3" tests are always true, so role 4
        // alone decides.
        if (getImsUserInfo(activity).m_usRole != 2 &&
            getImsUserInfo(activity).m_usRole != 3 &&
            getImsUserInfo(activity).m_usRole == 4) {
            Intent intent = new Intent(activity, ExpertViewActivity.class);
            intent.putExtra("userid", getImsUserInfo(activity).m_ulUserID);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }
}
