/*
 * Asks for a payment password, with confirm, cancel and forgot-password actions. Confirm passes
 * the typed text to the listener when it is not empty and leaves the dialog open. Cancel, the back
 * key and the forgot link all close the dialog and report a cancel to the listener. The forgot
 * link first opens the password recovery screen.
 */
package cn.evvomex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.evvomex.R;
import cn.evvomex.activity.mine.gold.GetBackPasswordActivity;
import cn.evvomex.utils.CMTool;
import cn.evvomex.utils.IDialogAlertListener;
import cn.evvomex.utils.StringUtils;

public class DialogUpdatePayPwd extends Dialog implements View.OnClickListener {

    private Context m_Context;
    private IDialogAlertListener m_listener;
    private Object m_userData;

    private TextView m_textTip;
    private EditText m_editContent;
    private TextView m_dialogCancel;
    private TextView m_dialogOk;
    private TextView m_dialogForget;



    public DialogUpdatePayPwd (Context context,
                               IDialogAlertListener listener) {
        super(context, R.style.dialog_alert_bg);
        m_Context = context;
        m_listener = listener;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update_pay_pwd);
        setCanceledOnTouchOutside(false);
        m_textTip = (TextView) findViewById(R.id.text_tip);
        m_editContent = (EditText) findViewById(R.id.edit_content);
        m_dialogCancel = (TextView)this.findViewById(R.id.dialog_cancel);
        m_dialogOk = (TextView)this.findViewById(R.id.dialog_ok);
        m_dialogForget = (TextView) findViewById(R.id.dialog_forget);

        m_dialogCancel.setOnClickListener(this);
        m_dialogOk.setOnClickListener(this);
        // Starts the recovery screen first, then cancels this dialog and notifies the listener.
        m_dialogForget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(m_Context, GetBackPasswordActivity.class);
                m_Context.startActivity(intent);
                onBtnCancel();
            }
        });

        // m_userData is never assigned, so the listener always receives null here.
        if (m_listener != null) {
            m_listener.onDialogCreate(this, m_userData);
        }
    }

    @Override
    public void onClick(View v) {
         // The forgot link has its own listener, so only the OK and cancel views reach here.
         if (v == m_dialogOk) {
            onBtnOk();
        } else if (v == m_dialogCancel){
            onBtnCancel();
        }
    }

    private void onBtnOk () {
        // An empty field keeps the dialog open and shows a toast instead of calling the listener.
        if (StringUtils.isEmpty(m_editContent)) {
            CMTool.toast("请输入密码");
        } else {
            if (m_listener != null) {
                // This method does not dismiss the dialog, so it stays open after a non-empty
                // password is handed over.
                m_listener.onDialogOk(this, StringUtils.getEditText(m_editContent));
            }
        }
    }

    /**
     * Cancel happens before the listener is notified, so the callback sees a dialog that is
     * already cancelled.
     */
    private void onBtnCancel () {
        cancel();
        if (m_listener != null) {
            m_listener.onDialogCancel(this, m_userData);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The default key handling still runs after this cancel.
            onBtnCancel();
        }
        return super.onKeyDown(keyCode, event);
    }
}
