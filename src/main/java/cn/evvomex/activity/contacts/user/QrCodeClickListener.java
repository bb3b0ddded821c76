/*
 * Builds and shows a business card for the shown user: header image, account, nickname and real
 * name, plus a QR code image. The QR bitmap is read from a cached file under CMTool.PIC_DIR when
 * that file exists. Otherwise CMTool.Create2DCode generates it from a link carrying the user id,
 * and it is saved through CMTool.saveUserBitmap. The activity's card-showing flag is set here
 * after the dialog is shown and cleared by CardDismissListener, so a second tap cannot stack
 * another card.
 */
package cn.evvomex.activity.contacts.user;

import static cn.evvomex.activity.contacts.user.UserInfoActivity.findChildView;
import static cn.evvomex.activity.contacts.user.UserInfoActivity.getImsUserInfo;
import static cn.evvomex.activity.contacts.user.UserInfoActivity.isCardShowing;
import static cn.evvomex.activity.contacts.user.UserInfoActivity.setCardShowing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvomex.R;
import cn.evvomex.utils.CMTool;
import cn.evvomex.utils.imageutil.ImageLoaderUtil;

import com.google.zxing.WriterException;

import java.io.File;

class QrCodeClickListener implements View.OnClickListener {
    final UserInfoActivity activity;

    QrCodeClickListener(final UserInfoActivity userInfoActivity) {
        activity = userInfoActivity;
    }

    @Override
    public void onClick(final View v) {
        // Taps while a card is open do nothing, because the flag stays true until the dialog's
        // dismiss listener runs.
        if (!isCardShowing(activity)) {
            View viewScan = LayoutInflater.from(activity).inflate(R.layout.rc_item_group_conversation, null);
            ImageView imageView = (ImageView) viewScan.findViewById(R.id.image_group);
            ImageView userHeaderView = (ImageView) viewScan.findViewById(R.id.iamge_top);
            TextView m_textAccount = (TextView) findChildView(activity, viewScan, R.id.layout_supplay);
            TextView m_textNickname = (TextView) findChildView(activity, viewScan, R.id.arrowimage_number);
            TextView m_textRealName = (TextView) findChildView(activity, viewScan, R.id.text_supplay);
            // Header and text fields are filled only when a user is present; otherwise the
            // inflated layout keeps its own values.
            if (getImsUserInfo(activity) != null) {
                ImageLoaderUtil.setHeader(userHeaderView, getImsUserInfo(activity));
                m_textAccount.setText("账号：" + getImsUserInfo(activity).m_szUserName);
                m_textNickname.setText("昵称：" + getImsUserInfo(activity).m_szNickName);
                m_textRealName.setText("实名：" + getImsUserInfo(activity).m_szRealName);
            }

            // The cache path depends only on the id: user id 42 gives PIC_DIR followed by
            // "/user/42-scan.bmp".
            String filePath = String.format(CMTool.PIC_DIR + "/%s/%s-%s.bmp", "user", getImsUserInfo(activity).m_ulUserID, "scan");
            File file = new File(filePath);
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                imageView.setImageBitmap(bitmap);
            } else {
                try {
                    // If encoding throws a WriterException, the image view stays empty but the
                    // card is still shown.
                    Bitmap bitmap = CMTool.Create2DCode(activity, "http://app.example/?userid=" + getImsUserInfo(activity).m_ulUserID);
                    CMTool.saveUserBitmap(bitmap, getImsUserInfo(activity).m_ulUserID);
                    imageView.setImageBitmap(bitmap);
                } catch (WriterException e) {
                    e.printStackTrace();
                }
            }

            Dialog cardDLG = new AlertDialog.Builder(activity).create();
            // The card layout is set on the window after show(), once the AlertDialog has
            // installed its own content, so the card replaces it.
            cardDLG.show();
            // The flag is raised right after showing; the dismiss listener attached below lowers
            // it again.
            setCardShowing(activity, true);
            cardDLG.setCancelable(true);
            cardDLG.setCanceledOnTouchOutside(true);
            cardDLG.setOnDismissListener(new CardDismissListener(this));

            cardDLG.getWindow().setContentView(viewScan);
        }
    }
}
