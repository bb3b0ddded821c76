/*
 * Confirm handler for the long-press cancel dialog. It cancels the first upload session whose file
 * name equals the activity's stored cancel name, removes that session from the list and redraws
 * the upload list.
 */
package cn.evvomex.activity.homePage.cloud;

import android.content.DialogInterface;

/**
 * 取消上传会话
 */
class CancelUploadDialogListener implements DialogInterface.OnClickListener{

    private final GroupFileLocalActivity activity;

    CancelUploadDialogListener(GroupFileLocalActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int i, nIndex;
        nIndex = -1;
        for (i = 0; i < activity.m_listUploadSession.size(); i++) {
            if (activity.getCancelFileName().equals(activity.m_listUploadSession.get(i).m_szFileName)) {
                nIndex = i;
                break;
            }
        }
        // nIndex stays -1 when no session has that name, for example if it was already removed;
        // then nothing is cancelled or redrawn.
        if (-1 != nIndex) {
            GroupFileUploadSession session = activity.m_listUploadSession.get(nIndex);
            session.Cancel(activity.m_ulGroupID);
            activity.m_listUploadSession.remove(nIndex);
            activity.getUploadAdapter().notifyDataSetChanged();
        }
    }
}
