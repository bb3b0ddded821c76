/*
 * Base class for the single-column filter pickers: it shows the given items with the current one
 * highlighted and, on a click, dismisses and calls SelectType, which is empty here and overridden
 * by subclasses.
 */
package cn.evvomex.popupwindow;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.Arrays;
import java.util.List;

import cn.evvomex.R;
import cn.evvomex.adapter.PopupwindowTypeListAdapter;
import cn.evvomex.utils.StringUtils;

/**
 * 单列筛选弹窗: 点一项后关闭, 再由 SelectType 的 szPlace 交出所选(其余为 "")
 */
public class PopupWindowSelect extends PopupWindow {

    public PopupWindowSelect(Activity context, String[] items, String szSelected) {
        super(context);
        View view = context.getLayoutInflater().inflate(R.layout.popupwindow_palace, null);
        // A fixed-size list view over items, shared by the adapter and the click listener so a
        // position maps to the same string in both.
        final List<String> list = Arrays.asList(items);
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        PopupwindowTypeListAdapter adapter = new PopupwindowTypeListAdapter(context, list, R.layout.list_item_popupwind_palace);
        // An empty selection highlights "全部" if the items contain it; a value not in the items
        // gives index -1.
        adapter.setSelectItem(list.indexOf(StringUtils.isEmpty(szSelected) ? "全部" : szSelected));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closed before SelectType runs, so the override sees the window already
                // dismissed.
                dismiss();
                SelectType("", "", list.get(position), "", "", "");
            }
        });
        setContentView(view);
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.parseColor("#f5f5f5")));
    }

    public void SelectType(String szType, String szDepartment, String szPlace, String szProvince, String szCity, String szDistrinct) {
    }
}
