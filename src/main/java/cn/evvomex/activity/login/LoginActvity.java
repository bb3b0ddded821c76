/*
 * Shows a login screen that prefills the saved user name and password, checks that neither is
 * empty, and starts a login through the application object while a spinner dialog blocks input.
 * Results arrive on two paths: the connect callback passed to LoginHttp, and LOGIN packets
 * delivered through IPacketNotify. For the packets, the activity registers itself with the
 * application during setup and unregisters in onDestroy. The intent extras "mark", "logbackin" and
 * "isRegister" decide whether a successful login opens MainActivity, also opens the guide screen,
 * or just returns RESULT_OK to the caller. The title-bar register action reuses the same flow by
 * reading back the saved credentials and logging in automatically.
 */
package cn.evvomex.activity.login;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.interfaces.IPacketNotify;
import cn.evvomex.main.MainActivity;
import cn.evvomex.utils.Cmd;
import cn.evvomex.utils.cmdpacket.CmdPacket;
import cn.evvomex.utils.impl.SetMgr;

import io.rong.imlib.RongIMClient;

/**
 * Login
 */
public class LoginActvity extends BaseActivity implements IPacketNotify {

    private EditText m_editUserName;
    private EditText m_editPassword;
    private TextView m_buttonLogin;
    private TextView m_buttonPsd;
    private MyApplication m_application;
    /**
     * Holds the "mark" extra. Only the exact value "login" makes a successful login return
     * RESULT_OK instead of opening MainActivity. The empty default keeps the equals() calls away
     * from null.
     */
    private String m_szMark = "";// 标志是login
    private ProgressDialog m_progressDialog;
    /**
     * Read only by the packet path when mark is not "login": true starts MainActivity, false
     * returns RESULT_OK.
     */
    private boolean m_bLogBackIn = false;
    /**
     * When true, a successful LOGIN packet also opens GuideActivity before this activity finishes.
     */
    private boolean m_isRegister;
    private String m_szRequestCode = "";
    private CheckBox m_checkboxVisible;

    @Override
    public int getMainLayout() {
        return R.layout.activity_login;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {

    }

    @Override
    protected void initVariables() {
        setTitle("登录");
        setShowRight1(true);
        setTvRight1("注册");
        // The thread policy only logs disk and network access on this thread, while the VM policy
        // kills the process when it detects a leaked SQLite object.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads()
                .detectDiskWrites().detectNetwork()   // or .detectAll() for all detectable problems
                .penaltyLog().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
                .penaltyLog().penaltyDeath().build());
        m_application = (MyApplication) getApplication();
        // Paired with the removal in onDestroy; without this registration OnC2SReceivedPacket
        // never runs.
        m_application.AddPacketNotifyListener(this);

        m_editUserName = (EditText) findViewById(R.id.edit_username);
        m_editPassword = (EditText) findViewById(R.id.edit_password);
        m_buttonLogin = (TextView) findViewById(R.id.button_login);
        m_buttonPsd = (TextView) findViewById(R.id.button_password);
        m_checkboxVisible = (CheckBox) findViewById(R.id.checkbox_visible);
        // OnLogin writes an empty user_password on success, so after such a login the user name is
        // prefilled here but the password field starts empty.
        m_editUserName.setText(SetMgr.GetString("user_name", ""));
        m_editPassword.setText(SetMgr.GetString("user_password", ""));
        // Missing extras leave the defaults, so m_szMark and m_szRequestCode stay non-null.
        if (getIntent().getStringExtra("mark") != null) {
            m_szMark = getIntent().getStringExtra("mark");
        }
        m_bLogBackIn = getIntent().getBooleanExtra("logbackin", false);
        if (getIntent().getStringExtra("result") != null) {
            m_szRequestCode = getIntent().getStringExtra("result");
        }
        m_isRegister = getIntent().getBooleanExtra("isRegister", false);
        m_buttonLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The checks run in order, so with both fields empty only the user name prompt
                // appears.
                if (m_editUserName.getText().length() == 0) {
                    toast("请输入用户名");
                } else if (m_editPassword.getText().length() == 0) {
                    toast("请输入密码");
                } else {

                    // The button is disabled before the request so repeated taps cannot start
                    // parallel logins; the result handlers and the dialog's cancel button
                    // re-enable it.
                    m_buttonLogin.setEnabled(false);
                    m_progressDialog = new ProgressDialog(LoginActvity.this);
                    m_progressDialog.setMessage("登录中...");
                    // Back cannot close the dialog; only its cancel button or a result handler
                    // dismisses it.
                    m_progressDialog.setCancelable(false);
                    m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    m_progressDialog.setButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            m_progressDialog.dismiss();
                            m_buttonLogin.setEnabled(true);
                        }
                    });
                    m_progressDialog.show();
                    Login();
                }
            }
        });

        m_buttonPsd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The "1" flag opens RegisterActivity differently from the title-bar register
                // action, which passes no flag.
                Intent intent = new Intent(LoginActvity.this, RegisterActivity.class);
                intent.putExtra("flag", "1");
                jumpActivity(intent);
            }
        });

        m_checkboxVisible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Checked shows the password as plain text; unchecked masks it again.
                    m_editPassword.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                } else {
                    m_editPassword.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                }
                m_checkboxVisible.setChecked(isChecked);
            }
        });
    }

    @Override
    public void action_Right1(View view) {
        // Request code 10 is the value onActivityResult matches to read back credentials after
        // registration.
        startActivityForResult(new Intent(this, RegisterActivity.class), 10);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any result code, so even a cancelled registration starts an automatic login if
        // both saved values are non-empty.
        if (requestCode == 10) {
            m_editUserName.setText(SetMgr.GetString("user_name", ""));
            m_editPassword.setText(SetMgr.GetString("user_password", ""));
            // For example, a saved name and password both present start the same spinner and
            // Login() as a manual tap; if either is empty, the fields are only refilled.
            if (m_editUserName.getText().length() != 0 && m_editPassword.getText().length() != 0) {
                m_buttonLogin.setEnabled(false);
                m_progressDialog = new ProgressDialog(this);
                m_progressDialog.setMessage("登录中...");
                m_progressDialog.setCancelable(false);
                m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                m_progressDialog.setButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_progressDialog.dismiss();
                        m_buttonLogin.setEnabled(true);
                    }
                });
                m_progressDialog.show();
                Login();
            }
        }
    }

    @Override
    protected void loadData() {
        updateSuccessView();
    }

    /**
     * Only packets with namespace XNS_IM and command LOGIN are handled; all others are ignored.
     */
    public void OnC2SReceivedPacket(CmdPacket InCmdPacket) {
        String szXNS = InCmdPacket.GetXns();
        String szCmd = InCmdPacket.GetCmd();
        if (szXNS.equals("XNS_IM")) {
            if (szCmd.equals("LOGIN")) {
                OnLogin(InCmdPacket);
            }
        }
    }

    /**
     * Sends the current field text, not the saved values, to the application's HTTP login; the
     * LOGIN packet handled in OnLogin is a separate result path.
     */
    private void Login() {
        m_application.LoginHttp(m_editUserName.getText().toString(), m_editPassword.getText()
                .toString(), true, new RongIMClient.ConnectCallback() {
            /**
             * 令牌错误，获取Token 失败。
             */
            @Override
            public void onTokenIncorrect() {
                // The dialog is dismissed and the button re-enabled only while the dialog is still
                // showing; if the user already cancelled, the cancel handler did both.
                if (m_progressDialog != null && m_progressDialog.isShowing()) {
                    m_progressDialog.dismiss();
                    m_buttonLogin.setEnabled(true);
                }
                toast("服务器连接失败，请重试！");
            }

            @Override
            public void onSuccess(String s) {
                // Unlike OnLogin, this path ignores m_bLogBackIn and m_isRegister: any mark other
                // than "login" opens MainActivity.
                if (!m_szMark.equals("login")) {
                    startActivity(new Intent(LoginActvity.this, MainActivity.class));
                } else {
                    setResult(RESULT_OK);
                }
                finish();
            }

            /**
             * 连接融云失败
             * @param errorCode 错误码，可到官网 查看错误码对应的注释
             */
            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                if (m_progressDialog != null && m_progressDialog.isShowing()) {
                    m_progressDialog.dismiss();
                    m_buttonLogin.setEnabled(true);
                }
                // A null error code still resets the dialog but shows no message.
                if (null != errorCode) {
                    toast("服务器连接失败，请重试！");
                }
            }
        });
    }

    /**
     * Hides the dialog first, then maps the ret attribute. The not-exist and wrong-password codes
     * log out with specific messages, success stores the session, and any other value logs out
     * with a generic message.
     */
    private void OnLogin(CmdPacket InCmdPacket) {
        m_buttonLogin.setEnabled(true);
        if (m_progressDialog != null) {
            m_progressDialog.dismiss();
        }
        short sRet = InCmdPacket.GetAttribUS("ret");
        if (sRet == Cmd.LOGIN_SYSTEM_USER_NOT_EXIST) {
            MyApplication application = (MyApplication) getApplication();
            application.Logout();
            toast("您输入的帐号不存在");
        } else if (sRet == Cmd.LOGIN_SYSTEM_PASSWORD_ERROR) {
            MyApplication application = (MyApplication) getApplication();
            application.Logout();
            toast("您输入的密码错误");
        } else {
            if (sRet == Cmd.LOGIN_SYSTEM_SUCCESS) {
                String username = m_editUserName.getText().toString();
                SetMgr.PutString("user_name", username);
                // After success only the user name and the login flag keep real values; the stored
                // password becomes an empty string.
                SetMgr.PutString("user_password", ""); // 密码不留在本地(注册后自动登录用的也清掉)
                SetMgr.PutBoolean("user_login", true);
                // The guide screen opens in addition to the mark handling below, not instead of
                // it, and this activity still finishes.
                if (m_isRegister) {
                    Intent intent = new Intent(this, GuideActivity.class);
                    intent.putExtra("from", "");
                    jumpActivity(intent);
                }
                // For example, an empty mark with logbackin true starts MainActivity; an empty
                // mark with logbackin false, or mark "login", returns RESULT_OK with an empty
                // intent.
                if (!m_szMark.equals("login")) {
                    if (m_bLogBackIn) {
                        startActivity(new Intent(this, MainActivity.class));
                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    } else {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                    }

                } else {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
                // Finishing also follows a start of MainActivity or GuideActivity, so the login
                // screen leaves the back stack.
                finish();
            } else {
                MyApplication application = (MyApplication) getApplication();
                application.Logout();
                toast("您输入的帐号或密码错误");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering matches the registration in initVariables, so packets stop reaching this
        // destroyed activity.
        super.onDestroy();
        MyApplication application = (MyApplication) getApplication();
        application.RemovePacketNotifyListener(this);
    }
}
