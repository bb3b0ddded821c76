/*
 * ShowLevel builds one column from the area strings whose prefix matches the choices already held
 * in m_szChosen, and Choose updates m_szChosen and decides whether to open the next column or
 * finish. The constructor replays the saved choice through the same two members, so the lists open
 * where the user last left them. Subclasses override the empty SelectType to receive the result,
 * which is called only after the window is dismissed.
 */
package cn.evvomex.popupwindow;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import cn.evvomex.R;
import cn.evvomex.adapter.PopupwindowTypeListAdapter;
import cn.evvomex.utils.impl.SetMgr;

/**
 * 地区: 省、市、区三列(bPlace 时第一列另有 "中央"); 选到区、"全部" 或 "中央" 时关闭,
 * 由 SelectType 交出 szPlace("中央")或 szProvince、szCity、szDistrinct。
 * szKey 是调用方保存筛选的 SetMgr 键, 其中第 3-5 段为当前的省、市、区
 */
public class PopupWindowArea extends PopupWindow {

    private Activity m_context;
    private boolean m_bPlace;
    /** 地区表, 每项 "省/市/区" */
    private String[] m_areas;
    private ListView[] m_listViews = new ListView[3];
    /**
     * Current pick per column; ShowLevel builds its prefix from the entries before the column it
     * fills, so these must be set before the next column is shown.
     */
    private String[] m_szChosen = {"", "", ""};

    public PopupWindowArea(Activity context, View v, float density, OnItemClickListener itemClickListener, String szKey, boolean bPlace) {
        super(context);
        m_context = context;
        m_bPlace = bPlace;
        m_areas = context.getResources().getStringArray(R.array.areas);
        View view = context.getLayoutInflater().inflate(R.layout.popupwindow_area, null);
        m_listViews[0] = (ListView) view.findViewById(R.id.list_province);
        m_listViews[1] = (ListView) view.findViewById(R.id.list_city);
        m_listViews[2] = (ListView) view.findViewById(R.id.list_district);
        for (int i = 0; i < m_listViews.length; i++) {
            final int level = i;
            m_listViews[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Choose(level, position);
                }
            });
        }
        // Trailing empty segments vanish in split, so a key with an empty district gives a shorter
        // array and the length checks below yield "".
        String[] saved = SetMgr.GetString(szKey, "").split("-");
        for (int level = 0; level < 3; level++) {
            // Example: a saved value "x-y-P-C" gives P for level 0, C for level 1 and "" for level
            // 2, which stops the loop after drawing an unhighlighted district list.
            String szSaved = saved.length > level + 2 ? saved[level + 2].trim() : "";
            ShowLevel(level, szSaved);
            if (szSaved.length() == 0) {
                break;
            }
            m_szChosen[level] = szSaved;
        }
        setContentView(view);
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.parseColor("#f5f5f5")));
    }

    /** 第 level 列: "全部"(、"中央")和上一列所选之下的地区 */
    private void ShowLevel(int level, String szSelected) {
        String szPrefix = "";
        for (int i = 0; i < level; i++) {
            szPrefix += m_szChosen[i] + "/";
        }
        // LinkedHashSet keeps the array's first-seen order and drops repeats, since every district
        // line repeats its province and city.
        Set<String> names = new LinkedHashSet<>();
        names.add("全部");
        if (level == 0 && m_bPlace) {
            names.add("中央");
        }
        for (String szArea : m_areas) {
            String[] parts = szArea.split("/");
            // Example: at level 1 with province P the prefix is "P/", so "P/C/D" adds C; at level
            // 0 the prefix is empty and every entry adds its first part.
            if (szArea.startsWith(szPrefix) && parts.length > level) {
                names.add(parts[level]);
            }
        }
        List<String> list = new ArrayList<>(names);
        PopupwindowTypeListAdapter adapter = new PopupwindowTypeListAdapter(m_context, list, R.layout.list_item_popupwind_palace);
        adapter.setSelectItem(list.indexOf(szSelected));
        m_listViews[level].setAdapter(adapter);
        // Deeper columns are emptied because their contents depended on the old choice.
        for (int i = level + 1; i < m_listViews.length; i++) {
            m_listViews[i].setAdapter(null);
        }
    }

    private void Choose(int level, int position) {
        String szItem = (String) m_listViews[level].getItemAtPosition(position);
        m_szChosen[level] = szItem;
        for (int i = level + 1; i < m_szChosen.length; i++) {
            m_szChosen[i] = "";
        }
        // Example: picking province P redraws column 0 with P highlighted and fills column 1 under
        // "P/"; picking "全部" in column 1 instead closes with province P, city "全部" and district
        // "".
        if (level < 2 && !"全部".equals(szItem) && !"中央".equals(szItem)) {
            ShowLevel(level, szItem);
            ShowLevel(level + 1, "");
            return;
        }
        dismiss();
        if ("中央".equals(szItem)) {
            SelectType("", "", "中央", "", "", "");
        } else {
            SelectType("", "", "", m_szChosen[0], m_szChosen[1], m_szChosen[2]);
        }
    }

    public void SelectType(String szType, String szDepartment, String szPlace, String szProvince, String szCity, String szDistrinct) {
    }
}
