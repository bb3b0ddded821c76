/*
 * Shows a full-width drop-down list built from the caller's szTypes array, highlights the entry
 * equal to szType, and on a tap dismisses itself and hands the label to SelectType. The
 * constructor inflates the layout, copies the labels into m_list, binds the adapter and click
 * handler, and marks the selected row. It then calls setData to install the view and the window
 * settings. Unlike the fixed-label type popup, it uses its own layout and adapter, and it reports
 * the choice in a different argument.
 */
package cn.evvomex.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.evvomex.R;
import cn.evvomex.adapter.PopupwindowSystemListAdapter;
import cn.evvomex.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PopupWindowZWTOrgSystem extends PopupWindow {
	private Activity m_Context;
	private View m_View;
	
	private ListView m_listView;
	/**
	 * Holds the caller's array itself, not a copy. It must be non-null, because the constructor
	 * loops over its length.
	 */
	private String[] m_type;
	
	private List<String> m_list = new ArrayList<String>();
	public PopupWindowZWTOrgSystem(Activity context, View v, float density, OnItemClickListener itemClickListener, String szType, String[] szTypes) {
		super(context);
        
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_View = inflater.inflate(R.layout.popupwindow_org_palace, null);
		
		// The labels are read once here. Later changes to the caller's array do not reach m_list
		// or the adapter.
		m_type = szTypes;
		m_Context = context;
		for(int i=0; i<m_type.length; i++) {
			m_list.add(m_type[i]);
		}
		
		m_listView = (ListView) m_View.findViewById(R.id.list_view);
		PopupwindowSystemListAdapter adapter = new PopupwindowSystemListAdapter(context, m_list, 
				R.layout.list_item_popupwind_org_palace);//设置一个个适配器
		m_listView.setAdapter(adapter);
		m_listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 隐藏弹出窗口
				dismiss();
				// The tapped label goes in the second argument (szDepartment), and all other
				// arguments are empty strings.
				SelectType("", m_list.get(position), "", "", "", "");
			}
		});
		
		// A null or empty szType becomes 全部, which is highlighted only if szTypes contains that
		// exact string. Otherwise no row is marked.
		szType = StringUtils.isEmpty(szType)?"全部":szType;
		for(int i=0; i<m_list.size(); i++) {
			if(m_list.get(i).equals(szType)) {
				adapter.setSelectItem(i);
				break;
			}
		}
		adapter.notifyDataSetChanged(); //刷新
		setData();
	}
	
	
	private void setData() {
		/* 参数设置 */
		setContentView(m_View); // 设置Popup Window外观为显示的内容
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		//获取焦点 则window窗口外面不能接收触屏事件了
	    setFocusable(true);
		
		//窗口背景
		ColorDrawable dw = new ColorDrawable(Color.parseColor("#f5f5f5"));
		setBackgroundDrawable(dw);
	}
	
	/**
	 * Runs after dismiss() with the picked label as szDepartment. Its body is empty, so a subclass
	 * override supplies the reaction.
	 */
	public void SelectType(String szType, String szDepartment, String szPlace, String szProvince, 
			String szCity, String szDistrict) {
		
	}
}
