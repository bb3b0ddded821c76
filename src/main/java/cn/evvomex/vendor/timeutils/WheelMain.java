/*
 * Drives a date picker and a 24-hour time picker from a given view, hiding the time picker when
 * only a date is wanted, and formats their values as text.
 */
package cn.evvomex.vendor.timeutils;

import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Locale;

import cn.evvomex.R;

/**
 * 滚轮日期(时间)选择: 布局 timepicker 里的日期和时间滚轮; getTime() 返回 "yyyy-MM-dd"(带时间时再加 " HH:mm")
 */
public class WheelMain {

	/** 屏幕高度(像素), 由调用方设置 */
	public int screenheight;

	private final boolean m_bHasTime;
	private final DatePicker m_datePicker;
	private final TimePicker m_timePicker;

	public WheelMain(View view, boolean hasTime) {
		m_bHasTime = hasTime;
		m_datePicker = (DatePicker) view.findViewById(R.id.date_picker);
		m_timePicker = (TimePicker) view.findViewById(R.id.time_picker);
		// 24-hour mode, so getHour returns 0 to 23 for the HH field.
		m_timePicker.setIs24HourView(true);
		// GONE also removes the time picker's space from the layout.
		m_timePicker.setVisibility(hasTime ? View.VISIBLE : View.GONE);
	}

	/** month 从 0 开始(同 Calendar.MONTH) */
	public void initDateTimePicker(int year, int month, int day, int hour, int minute) {
		m_datePicker.updateDate(year, month, day);
		// setHour and setMinute need API 23 or later.
		m_timePicker.setHour(hour);
		m_timePicker.setMinute(minute);
	}

	public String getTime() {
		// DatePicker months are 0-based, hence the +1: month 0 prints as 01; Locale.ENGLISH keeps
		// ASCII digits on any device locale.
		String szTime = String.format(Locale.ENGLISH, "%04d-%02d-%02d", m_datePicker.getYear(),
				m_datePicker.getMonth() + 1, m_datePicker.getDayOfMonth());
		if (m_bHasTime) {
			szTime += String.format(Locale.ENGLISH, " %02d:%02d", m_timePicker.getHour(), m_timePicker.getMinute());
		}
		return szTime;
	}
}
