/*
 * Builds a loading dialog from one inflated layout with title, divider and message rows. Each
 * constructor calls initView first so the row views exist, then hides or fills them. The
 * two-argument form hides the title and divider, the message form also shows the message, and the
 * title form shows the divider. setTitle and setMsg update the rows after construction.
 */
package cn.evvomex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.evvomex.R;

public class MyProgressDialog extends Dialog {

    private Context m_context;
    private View m_viewLoad;
    private TextView m_textTitle;
    private TextView m_textValue;
    private TextView m_textDivider;

    public MyProgressDialog (Context context) {
        super(context, R.style.MyDialogStyle);
        m_context = context;
        // The one-argument form leaves the rows and cancelability at the layout and Dialog
        // defaults.
        initView();
    }

    public MyProgressDialog (Context context, boolean isCancelable) {
        super(context, R.style.MyDialogStyle);
        m_context = context;
        initView();
        m_textTitle.setVisibility(View.GONE);
        m_textDivider.setVisibility(View.GONE);
        // The rows must be found before they can be hidden, so initView runs first.
        setCancelable(isCancelable);
    }

    public MyProgressDialog (Context context, String msg, boolean isCancelable) {
        super(context, R.style.MyDialogStyle);
        m_context = context;
        initView();
        m_textTitle.setVisibility(View.GONE);
        m_textDivider.setVisibility(View.GONE);
        m_textValue.setVisibility(View.VISIBLE);
        m_textValue.setText(msg);
        setCancelable(isCancelable);
    }

    public MyProgressDialog (Context context, String title, String value, boolean isCancelable) {
        super(context, R.style.MyDialogStyle);
        m_context = context;

        initView();
        m_textTitle.setText(title);
        m_textDivider.setVisibility(View.VISIBLE);
        m_textValue.setText(value);
        setCancelable(isCancelable);
    }

    public void initView () {
        // The view is inflated without a parent and then set as the content view; every
        // constructor runs this.
        LayoutInflater layoutInflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_viewLoad = layoutInflater.inflate(R.layout.myprogress_loadingbar, null);
        m_textTitle = (TextView) m_viewLoad.findViewById(R.id.pro_title);
        m_textValue = (TextView) m_viewLoad.findViewById(R.id.pro_value);
        m_textDivider = (TextView) m_viewLoad.findViewById(R.id.pro_divider);
        setContentView(m_viewLoad);
    }

    /**
     * This overloads Dialog.setTitle(CharSequence) rather than overriding it, so a String argument
     * picks this version. It shows the divider whenever a title is set.
     */
    public void setTitle (String szTitle) {
        if (m_textTitle != null) {
            m_textTitle.setText(szTitle);
            m_textDivider.setVisibility(View.VISIBLE);
        }
    }

    public void setMsg (String szMsg) {
        if (m_textValue != null) {
            m_textValue.setText(szMsg);
        }
    }

}
