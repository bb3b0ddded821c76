/*
 * Builds a bottom-anchored dialog in code. builder() creates the vertical white layout, a hidden
 * title row and the Dialog, and must be called before any other method, since they all use what it
 * creates. Items are appended in call order, each numbered from 1 and dismissing the dialog after
 * its listener runs; show() appends the cancel row last and displays the dialog.
 */
package cn.evvomex.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 底部弹出的操作列表: 标题、若干操作项和"取消"
 */
public class ActionSheetDialog {

    /**
     * Only one colour is defined; its value goes straight to setTextColor.
     */
    public enum SheetItemColor {
        Red(0xFFFD4A2E);

        final int m_nColor;

        SheetItemColor(int nColor) {
            m_nColor = nColor;
        }
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    private final Context m_context;
    private Dialog m_dialog;
    private LinearLayout m_layoutContent;
    private TextView m_textTitle;
    /**
     * Only ever incremented, so each item gets the next number.
     */
    private int m_nItemCount = 0;

    public ActionSheetDialog(Context context) {
        m_context = context;
    }

    public ActionSheetDialog builder() {
        m_layoutContent = new LinearLayout(m_context);
        m_layoutContent.setOrientation(LinearLayout.VERTICAL);
        m_layoutContent.setBackgroundColor(Color.WHITE);
        m_textTitle = NewItem("", Color.GRAY);
        // Added first but hidden until setTitle, so items always sit below it.
        m_textTitle.setVisibility(View.GONE);
        m_layoutContent.addView(m_textTitle);
        m_dialog = new Dialog(m_context);
        m_dialog.setContentView(m_layoutContent);
        m_dialog.getWindow().setGravity(Gravity.BOTTOM);
        return this;
    }

    public ActionSheetDialog setTitle(String szTitle) {
        m_textTitle.setText(szTitle);
        m_textTitle.setVisibility(View.VISIBLE);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean bCancel) {
        m_dialog.setCancelable(bCancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean bCancel) {
        m_dialog.setCanceledOnTouchOutside(bCancel);
        return this;
    }

    /** 操作项, which 从 1 起 */
    public ActionSheetDialog addSheetItem(String szText, SheetItemColor color, final OnSheetItemClickListener listener) {
        // Captured per item: the first added reports 1, the third reports 3.
        final int which = ++m_nItemCount;
        TextView item = NewItem(szText, color.m_nColor);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(which);
                // Dismissed after the listener, so the listener runs while the dialog is still
                // showing.
                m_dialog.dismiss();
            }
        });
        m_layoutContent.addView(item);
        return this;
    }

    public void show() {
        // Each show call appends another cancel row, so show is meant once per builder().
        TextView cancel = NewItem("取消", Color.BLACK);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_dialog.dismiss();
            }
        });
        m_layoutContent.addView(cancel);
        m_dialog.show();
    }

    private TextView NewItem(String szText, int nColor) {
        TextView item = new TextView(m_context);
        item.setText(szText);
        item.setTextColor(nColor);
        // Text size 16 is in sp (setTextSize's default unit); padding 30 is in raw pixels.
        item.setTextSize(16);
        item.setGravity(Gravity.CENTER);
        item.setPadding(0, 30, 0, 30);
        return item;
    }
}
