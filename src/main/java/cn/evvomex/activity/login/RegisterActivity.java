/*
 * Checks the two fields locally, then sends them to the register endpoint. The callback either
 * stores the credentials with SetMgr, returns RESULT_OK and closes, or shows the server's or
 * network's message and keeps the form open.
 */
package cn.evvomex.activity.login;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.util.Map;

import cn.evvomex.R;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.listener.ResultStringCallBack;
import cn.evvomex.utils.impl.SetMgr;
import cn.evvomex.viewModel.UtilModel;

/**
 * 注册: 成功后保存用户名和密码, 由登录页自动登录
 */
public class RegisterActivity extends BaseActivity {

    private EditText m_editUserName;
    private EditText m_editPassword;

    @Override
    public int getMainLayout() {
        return R.layout.activity_register;
    }

    @Override
    protected void initVariables() {
        setTitle("注册");
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        m_editUserName = getViewById(R.id.edit_username);
        m_editPassword = getViewById(R.id.edit_password);
        getViewById(R.id.button_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Register();
            }
        });
    }

    @Override
    protected void loadData() {
        // No data is requested on open; the form is usable straight away.
        updateSuccessView();
    }

    private void Register() {
        // The username is trimmed but the password is sent exactly as typed, so spaces in it
        // count.
        final String szUserName = m_editUserName.getText().toString().trim();
        final String szPassword = m_editPassword.getText().toString();
        // Checks run in order, so only the first empty field is reported; a name of only spaces
        // fails here after the trim.
        if (szUserName.length() == 0) {
            toast("请输入用户名");
            return;
        }
        if (szPassword.length() == 0) {
            toast("请输入密码");
            return;
        }
        UtilModel.FetchMap(this, UtilHttpRequest.getIUserResource().Register(szUserName, szPassword),
                new ResultStringCallBack() {
                    @Override
                    public void onSuccess(Map<String, String> map) {
                        if ("ok".equals(map.get("ret"))) {
                            // Written only on an ok reply, under these two keys, before RESULT_OK
                            // is set for the caller.
                            SetMgr.PutString("user_name", szUserName);
                            SetMgr.PutString("user_password", szPassword);
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            // Non-ok replies show the ret text itself as the message and leave the
                            // form for another try.
                            toast(map.get("ret"));
                        }
                    }

                    @Override
                    public void onFailure(String string) {
                        // The failure text from UtilModel is shown unchanged.
                        toast(string);
                    }
                });
    }
}
