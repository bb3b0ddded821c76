/*
 * Handles the one-item menu shown when an upload row is tapped: choosing it cancels the session
 * whose file name matches the activity's stored cancel name and refreshes the upload list.
 */
package cn.evvomex.activity.homePage.cloud;

import android.content.DialogInterface;

/**
 * 群文件对话框列表监听器
 */
class CancelUploadListener implements DialogInterface.OnClickListener{
	
	private final GroupFileLocalActivity activity;

	CancelUploadListener(GroupFileLocalActivity activity) {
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
		if (-1 != nIndex) {
			GroupFileUploadSession session = activity.m_listUploadSession.get(nIndex);
			session.Cancel(activity.m_ulGroupID);
			activity.m_listUploadSession.remove(nIndex);
			activity.getUploadAdapter().notifyDataSetChanged();
		}
	}
}
