/*
 * Inflates its own layout of a value label with add and sub buttons, and handles both buttons in
 * one onClick, updating the label before telling the listener.
 */
package cn.evvomex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evvomex.R;

/**
 * 数量加减: 显示当前数量(至少为 1), 每次加减后把新数量交给监听者
 */
public class NumberAddSubView extends LinearLayout implements View.OnClickListener {

    public interface OnButtonClickListenter {
        void onButtonAddClick(View view, int value);

        void onButtonSubClick(View view, int value);
    }

    private final TextView m_textValue;
    private final View m_btnAdd;
    private final View m_btnSub;
    /**
     * Only clicks change it; add has no upper limit.
     */
    private int m_nValue = 1;
    private OnButtonClickListenter m_listener;

    public NumberAddSubView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot true adds the layout's views as children of this view, so the findViewById
        // calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_number_add_sub, this, true);
        m_textValue = (TextView) findViewById(R.id.text_value);
        m_btnAdd = findViewById(R.id.btn_add);
        m_btnSub = findViewById(R.id.btn_sub);
        m_btnAdd.setOnClickListener(this);
        m_btnSub.setOnClickListener(this);
        m_textValue.setText(String.valueOf(m_nValue));
    }

    public void setOnButtonClickListenter(OnButtonClickListenter listener) {
        m_listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v == m_btnAdd) {
            m_nValue++;
        } else if (m_nValue > 1) {
            m_nValue--;
        }
        m_textValue.setText(String.valueOf(m_nValue));
        if (m_listener != null) {
            if (v == m_btnAdd) {
                m_listener.onButtonAddClick(this, m_nValue);
            } else {
                m_listener.onButtonSubClick(this, m_nValue);
            }
        }
    }
}
