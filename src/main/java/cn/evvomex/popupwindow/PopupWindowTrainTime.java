/*
 * Builds the hour list in m_list, checks the entry matching szTime, and on a click dismisses the
 * window before handing the entry to SelectType, which does nothing here and is overridden by
 * subclasses.
 */
package cn.evvomex.popupwindow;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.evvomex.R;
import cn.evvomex.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 签到时间筛选: "全部" 和一天中的各个整点, 选中的文字作为第三个参数交给 SelectType
 */
public class PopupWindowTrainTime extends PopupWindow {

	/**
	 * Kept as a field because the click listener reads positions back from it.
	 */
	private List<String> m_list = new ArrayList<String>();

	public PopupWindowTrainTime(Activity context, View v, int width, OnItemClickListener itemClickListener, String szTime) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.popupwindow_train_time, null);
		m_list.add("全部");
		// Adds "00:00" through "23:00", so hour h sits at position h + 1 and the list has 25
		// entries.
		for (int i = 0; i < 24; i++) {
			m_list.add(String.format("%02d:00", i));
		}
		ListView listView = (ListView) view.findViewById(R.id.list_view);
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, m_list));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		szTime = StringUtils.isEmpty(szTime) ? "全部" : szTime;
		// An empty szTime becomes "全部"; an unmatched value gives -1, clamped to position 0.
		listView.setItemChecked(Math.max(m_list.indexOf(szTime), 0), true);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 隐藏弹出窗口
				dismiss();
				SelectType("", "", m_list.get(position), "", "", "");
			}
		});
		setContentView(view);
		// width is in pixels, as PopupWindow.setWidth expects.
		setWidth(width);
		setHeight(LayoutParams.WRAP_CONTENT);
		setFocusable(true);
	}

	public void SelectType(String szType, String szDepartment, String szPlace, String szProvince,
			String szCity, String szDistrict) {

	}
}
