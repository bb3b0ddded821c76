/*
 * Callback contract for a custom dialog. The four hooks cover creation, the moment after custom
 * controls are attached, and the OK and Cancel buttons, and each receives the dialog and an opaque
 * userData object.
 */
package cn.evvomex.utils;

import android.app.Dialog;

public interface IDialogAlertListener {	
	public void onDialogCreate(Dialog dialog, Object userData);  					  // dialog创建时的事件
	public void onDialogControl(Dialog dialog, Object userData);  					  // 自定义控件附加到dialog内容中之后的事件
	
	public void onDialogOk(Dialog dialog, Object userData);       					  // 点击确定按钮的事件
	public void onDialogCancel(Dialog dialog, Object userData);                       // 点击取消按钮的事件
}
