package cn.evvomex.vendor.timeutils;

import android.app.Activity;

/**
 * 屏幕尺寸
 */
public class ScreenInfo {

	private final Activity m_activity;

	public ScreenInfo(Activity activity) {
		m_activity = activity;
	}

	public int getHeight() {
		return m_activity.getResources().getDisplayMetrics().heightPixels;
	}
}
