/*
 * Reports the window height of the stored activity by delegating to CMTool on each call.
 */
package cn.evvomex.vendor.timeutils;

import android.app.Activity;

import cn.evvomex.utils.CMTool;

/**
 * 屏幕尺寸
 */
public class ScreenInfo {

	private final Activity m_activity;

	public ScreenInfo(Activity activity) {
		m_activity = activity;
	}

	public int getHeight() {
		return CMTool.getWindowsHeight(m_activity);
	}
}
