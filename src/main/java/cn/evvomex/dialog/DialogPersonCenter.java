/*
 * Shows a rejection notice whose text is the saved "opinion" setting, with one action to reopen
 * the identity form and one to open a contact screen. The type given at construction picks the
 * form: "1" opens the personal one, "4" the company one, and any other value only closes the
 * dialog. The listener is told only of creation; no OK or cancel callback is ever made.
 */
package cn.evvomex.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.evvomex.R;
import cn.evvomex.activity.mine.authentication.WriteCompanyAuthInfoActivity;
import cn.evvomex.activity.mine.authentication.WritePersonAuthInfoActivity;
import cn.evvomex.utils.CMTool;
import cn.evvomex.utils.IDialogAlertListener;
import cn.evvomex.utils.impl.SetMgr;

public class DialogPersonCenter extends Dialog implements View.OnClickListener {

    private Context m_Context;
    private IDialogAlertListener m_listener;
    private Object m_userData;
    private String m_type;

    private TextView m_textTitle;
    private TextView m_textContent;
    private TextView m_dialogContanct;
    private TextView m_dialogUpdate;


    public DialogPersonCenter(Context context, String type, IDialogAlertListener listener) {
        super(context, R.style.dialog_alert_bg);
        m_Context = context;
        m_listener = listener;
        m_type = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_person_center);
        setCanceledOnTouchOutside(false);
        m_textTitle = (TextView)this.findViewById(R.id.text_title);
        m_textContent = (TextView)this.findViewById(R.id.text_content);
        m_dialogContanct = (TextView)this.findViewById(R.id.text_contanct);
        m_dialogUpdate = (TextView)this.findViewById(R.id.text_update);

        m_textTitle.setText("审核被拒绝");
        // The message is read from stored settings each time the dialog is created, with an empty
        // string as the default.
        m_textContent.setText(SetMgr.GetString("opinion", ""));

        m_dialogContanct.setOnClickListener(this);
        m_dialogUpdate.setOnClickListener(this);

        // m_userData is never assigned, so onDialogCreate always receives null.
        if (m_listener != null) {
            m_listener.onDialogCreate(this, m_userData);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are told apart by comparing view identity with the two stored text views.
        if (v == m_dialogUpdate) {
            onBtnOk();
        } else if (v == m_dialogContanct){
            onBtnContanct();
        }
    }

    private void onBtnOk () {
       // The dialog is cancelled before any activity starts, whatever the type.
       cancel();
        if ("1".equals(m_type)) {
            Intent intent = new Intent(m_Context, WritePersonAuthInfoActivity.class);
            // The isauth extra is set to true for both forms.
            intent.putExtra("isauth", true);
            m_Context.startActivity(intent);
        } else if ("4".equals(m_type)) {
            Intent intent = new Intent(m_Context, WriteCompanyAuthInfoActivity.class);
            intent.putExtra("isauth", true);
            m_Context.startActivity(intent);
        }
    }

    private void onBtnContanct () {
        // The cast needs the Context to be an Activity, and the dialog stays open after this call.
        CMTool.jumpContact((Activity) m_Context, 105L);
    }

    private void onBtnCancel () {
        cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back only cancels here; no listener callback follows, and the default key handling
            // still runs.
            onBtnCancel();
        }
        return super.onKeyDown(keyCode, event);
    }
}
