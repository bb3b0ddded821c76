/*
 * Lists the discount modes in a plain single-choice ListView, checks the current one, and on a
 * click passes the chosen mode to SelectType, whose base version dismisses the window.
 */
package cn.evvomex.popupwindow;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.Arrays;

/**
 * 优惠方式选择: 点中一项后关闭, 并以 SelectType 的第 3 个参数交出所选方式
 */
public class PopupWindowOrderMode extends PopupWindow {

    /**
     * Position in this array is the list position, so clicks map straight back to a mode name.
     */
    private static final String[] MODES = {"无优惠", "创业金币"};

    public PopupWindowOrderMode(Activity activity, View parent, float scale,
                                AdapterView.OnItemClickListener listener, String szSelected) {
        super(activity);
        ListView listView = new ListView(activity);
        listView.setBackgroundColor(0xFFFFFFFF);
        // Single choice mode lets setItemChecked below draw the radio mark.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, MODES));
        // 空串即"无优惠"
        int nSelected = Arrays.asList(MODES).indexOf(szSelected);
        // Any value not in MODES gives -1 and falls back to the first mode.
        listView.setItemChecked(nSelected < 0 ? 0 : nSelected, true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                SelectType("", "", MODES[position], "", "", "");
            }
        });
        setContentView(listView);
        // Before layout the anchor's width is 0, so the popup then falls back to full width.
        setWidth(parent.getWidth() > 0 ? parent.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0xFFF5F5F5));
    }

    /** 选中后调用(所选方式在 szPlace); 子类处理后再调用本方法关闭弹窗 */
    public void SelectType(String szType, String szDepartment, String szPlace, String szProvince, String szCity,
                           String szDistrinct) {
        dismiss();
    }
}
