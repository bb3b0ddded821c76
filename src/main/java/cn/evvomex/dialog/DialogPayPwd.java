/*
 * Shows a payment-password prompt for spending gold. On create it shows the amount, opens a
 * loading indicator and fetches the user's gold balance for the given service and main id, then
 * fills in the names and the remaining balance. Confirm first compares the amount with the fetched
 * balance. When the balance is short it offers the gold application screen; otherwise it hands the
 * typed password to the listener. The fetched entity is the state shared by the network callback
 * and the confirm check. When the keyboard shrinks the window, the scroll view is scrolled so its
 * lower part stays in view.
 */
package cn.evvomex.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.activity.mine.gold.GoldTypeActivity;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.interfaces.IServerResource;
import cn.evvomex.listener.ResultObjectCallBackNew;
import cn.evvomex.model.ImsGoldYEEntity;
import cn.evvomex.utils.CMTool;
import cn.evvomex.utils.IDialogAlertListener;
import cn.evvomex.utils.StringUtils;
import cn.evvomex.viewModel.UtilModel;

import retrofit2.Call;

public class DialogPayPwd extends Dialog implements View.OnClickListener, View.OnLayoutChangeListener {

    private Context m_Context;
    private IDialogAlertListener m_listener;
    private Object m_userData;
    private MyApplication m_application;
    /**
     * Null until the balance fetch succeeds; UpdateUI and onBtnOk both read it.
     */
    private ImsGoldYEEntity m_entity;

    private TextView m_textTip;
    private EditText m_editContent;
    private TextView m_textPayMoney;
    private TextView m_textRemainMoney;
    private TextView m_textReplyGold;
    private Button m_buttonConfirm;
    private TextView m_textName;
    private TextView m_textPageName;
    private ScrollView mScrollView;
    private String m_szPayMoney;
    private String m_serviceId;
    private String m_cyqMainId;

    /**
     * szPayMoney must parse as a number (e.g. "50" or "50.0"), because onBtnOk compares it with the
     * fetched balance. The Context is cast to BaseActivity when loading, so it has to be one.
     */
    public DialogPayPwd (Context context, String szPayMoney, String serviceId, String cyqMainId,
                         MyApplication application,
                         IDialogAlertListener listener) {
        super(context, R.style.dialog_alert_bg);
        m_Context = context;
        m_listener = listener;
        m_szPayMoney = szPayMoney;
        m_serviceId = serviceId;
        m_cyqMainId = cyqMainId;
        m_application = application;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay_pwd);
        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        setCanceledOnTouchOutside(false);
        // Resizing the window for the keyboard is what shrinks the scroll view's bottom, which
        // onLayoutChange reacts to.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        m_textTip = (TextView) findViewById(R.id.text_tip);
        m_editContent = (EditText) findViewById(R.id.edit_content);
        m_textPayMoney = (TextView) findViewById(R.id.text_pay_money);
        m_textRemainMoney = (TextView) findViewById(R.id.text_remain_money);
        m_textReplyGold = (TextView) findViewById(R.id.text_reply_gold);
        m_buttonConfirm = (Button) findViewById(R.id.button_confirm);
        m_textPageName = (TextView) findViewById(R.id.name);
        m_textName = (TextView) findViewById(R.id.text_cyqName);

        // 金额
        m_textPayMoney.setText(m_szPayMoney);

        m_buttonConfirm.setOnClickListener(this);

        // Opens the gold type screen and then cancels this dialog, which also reports a cancel to
        // the listener.
        m_textReplyGold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(m_Context, GoldTypeActivity.class);
                m_Context.startActivity(intent);
                onBtnCancel();
            }
        });

        // m_userData is never assigned here, so listeners always receive null.
        if (m_listener != null) {
            m_listener.onDialogCreate(this, m_userData);
        }

        // The loading indicator is shown before the request, and both callbacks dismiss it, so a
        // response of either kind closes it.
        mScrollView.addOnLayoutChangeListener(this);
        CMTool.progressDialogShow(m_Context, "正在加载。。。", false);
        FetchCYQYE();
    }

    private void FetchCYQYE () {
        IServerResource iServerResources = UtilHttpRequest.getIServerResources();
        Call<ImsGoldYEEntity> call = iServerResources.FetchCYQYEMode("YOUR_APP_KEY", MyApplication.m_szSessionId,
                "Android",
                m_serviceId,
                m_cyqMainId
        );
        // The cast requires the dialog's Context to be a BaseActivity; any other Context throws
        // ClassCastException here.
        UtilModel.FetchObject((BaseActivity) m_Context, call, new ResultObjectCallBackNew() {
            @Override
            public void onSuccess(Object result) {
                CMTool.progressDialogDismiss();
                m_entity = (ImsGoldYEEntity) result;
                UpdateUI();
            }

            @Override
            public void onFailure(String error) {
                // On failure the labels keep their layout defaults and m_entity stays null.
                CMTool.progressDialogDismiss();
            }
        });
    }

    private void UpdateUI () {
        // Empty names fall back to fixed default labels.
        m_textPageName.setText(StringUtils.isEmpty(m_entity.CyqMainQuarterName) ? "创业金币服务包" : m_entity.CyqMainQuarterName);
        m_textName.setText(StringUtils.isEmpty(m_entity.CyqMainName) ? "创业金币" : m_entity.CyqMainName);
        // Concatenating with an empty string turns the balance into text for the label.
        m_textRemainMoney.setText(m_entity.Money + "");
    }

    @Override
    public void onClick(View v) {
        onBtnOk();
    }

    /**
     * Until the balance fetch succeeds, m_entity is null and the gold check is left to the server.
     */
    private void onBtnOk () {
        // 判断金币是否充足
        if (m_entity != null && Double.valueOf(m_szPayMoney) > m_entity.Money) {
            // Example: an amount of "50" against a balance of 30 takes this branch, but a balance
            // of exactly 50 does not, because the test is strictly greater.
            AlertDialog.Builder dialog =
                    new AlertDialog.Builder(m_Context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            dialog.setTitle("提示：");
            dialog.setMessage("创业金币余额不足,请先申领创业金币！");
            dialog.setPositiveButton("去申领", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    Intent intent = new Intent(m_Context, GoldTypeActivity.class);
                    m_Context.startActivity(intent);
                }
            });
            dialog.setNegativeButton("取消", null);
            dialog.create();
            dialog.show();
            // The alert is built on the dialog's Context, so it stays on screen after this dialog
            // is cancelled; the listener is told of a cancel, not an OK.
            onBtnCancel();
        } else if (StringUtils.isEmpty(m_editContent)) {
            // An empty password keeps the dialog open and shows a toast instead of calling the
            // listener.
            CMTool.toast("请输入密码");
            return;
        }  else {
            if (m_listener != null) {
                // The dialog is not dismissed here and stays open after the password is passed on.
                m_listener.onDialogOk(this, StringUtils.getEditText(m_editContent));
            }
        }
    }

    /**
     * Cancels first, then reports to the listener with m_userData, which is null.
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
            // Back cancels and notifies the listener, and the default key handling still runs
            // afterwards.
            onBtnCancel();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Log.d("1111111111", "onLayoutChange: " + oldLeft + " " + oldTop + " " + oldRight + " " + oldBottom);
        Log.d("1111111111", "onLayoutChange: " + left + " " + top + " " + right + " " + bottom);

        // Acts only when both bottoms are non-zero and the view got shorter, as when the keyboard
        // opens. For example, oldBottom 1200 and bottom 700 scrolls to y 700. Growth, or a first
        // layout with oldBottom 0, is ignored.
        if (oldBottom != 0 && bottom != 0 && oldBottom - bottom > 0) {
            mScrollView.smoothScrollTo(0, bottom);
        }
    }
}
