/*
 * Long-press handler for an upload row: it records the row's file name and asks for confirmation
 * before the upload is cancelled.
 */
package cn.evvomex.activity.homePage.cloud;

import android.app.AlertDialog;
import android.view.View;

/**
 * 长按取消某个上传任务
 */
class LongClickCancelListener implements View.OnLongClickListener{
	
	private final GroupFileLocalActivity activity;
	private final int position;
	
	LongClickCancelListener(GroupFileLocalActivity activity, int position) {
		this.activity = activity;
		this.position = position;
	}

	@Override
	public boolean onLongClick(View v) {
		// position is fixed when the row was bound; the confirm handler later matches the file
		// name stored here, not this index.
		activity.setCancelFileName(activity.m_listUploadSession.get(position).m_szFileName);
		
		 //初始化Builder
		AlertDialog.Builder _builder = new AlertDialog.Builder(activity);
		//设置内容
		_builder.setMessage("取消该上传任务？");
		//设置确定按钮
		_builder.setPositiveButton("确认", new CancelUploadDialogListener(activity));
		//设置取消按钮
		_builder.setNegativeButton("取消", null);
		
		//创建AlertDialog对话框
		_builder.create();
		
		_builder.show();
		// Returning true consumes the long press, so the row's tap menu does not open as well.
		return true;
	}
}
