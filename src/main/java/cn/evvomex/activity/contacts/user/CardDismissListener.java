/*
 * Clears the activity's card-showing flag when the QR card dialog closes, so the next tap on the
 * QR control can build and show a new card.
 */
package cn.evvomex.activity.contacts.user;

import static cn.evvomex.activity.contacts.user.UserInfoActivity.setCardShowing;

import android.content.DialogInterface;

class CardDismissListener implements DialogInterface.OnDismissListener
{
    final QrCodeClickListener owner;

    CardDismissListener(final QrCodeClickListener qrCodeListener) {
        owner = qrCodeListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        setCardShowing(owner.activity, false);
    }
}
