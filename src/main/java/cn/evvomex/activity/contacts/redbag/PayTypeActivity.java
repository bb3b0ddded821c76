/*
 * Runs the payment step for sending a red packet: it takes the amount, note, recipient name,
 * packet count and target friend or group from the launching intent and lets the user pick one of
 * four channels. The channel code and its numeric option are kept in step by the row listeners and
 * steer the pay button. The balance option is checked against the displayed balance, then a
 * password dialog must verify before a charge is posted with the hashed password. The other
 * options skip the password, post a charge request and hand the returned charge to Pingpp, whose
 * result arrives in onActivityResult. Each success posts an EventBaseModel carrying the amount
 * with code 10 and closes the screen; failure paths shown here re-enable the pay button.
 */
package cn.evvomex.activity.contacts.redbag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.dialog.DialogPayPwd;
import cn.evvomex.interfaces.IMyWealth;
import cn.evvomex.interfaces.IRedbagResource;
import cn.evvomex.listener.ResultArrayCallBack;
import cn.evvomex.listener.ResultStringCallBack;
import cn.evvomex.model.EventBaseModel;
import cn.evvomex.model.MyWealthEntity;
import cn.evvomex.utils.CMTool;
import cn.evvomex.utils.IDialogAlertListener;
import cn.evvomex.utils.StringUtils;
import cn.evvomex.utils.imageutil.ImageLoaderUtil;
import cn.evvomex.utils.impl.SetMgr;
import cn.evvomex.viewModel.MyWealthViewModel;
import cn.evvomex.viewModel.UtilModel;

import com.pingplusplus.android.Pingpp;
import com.pingplusplus.android.PingppLog;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Screen state lives in fields shared between the click listeners, the network callbacks and the
 * payment result handler, all of which run on the UI thread.
 */
public class PayTypeActivity extends BaseActivity {
    private MyApplication m_application;
    private TextView m_textTitle;
    private TextView m_textMoney;
    private RelativeLayout m_layoutRemainder;
    private RelativeLayout m_layoutBankCard;
    private RelativeLayout m_layoutWechat;
    private RelativeLayout m_layoutAlipay;
    private ImageView m_viewRemainder;
    private ImageView m_viewBankCard;
    private ImageView m_viewWechat;
    private ImageView m_viewAlipay;
    private TextView m_textBalance;     //余额
    /**
     * Selected option: 0 balance, 1 upacp, 2 wx, 3 alipay. Only 0 takes the password path and the
     * GetPayCharge request.
     */
    private short m_sSetType = 0;       //选项
    /**
     * Becomes true only after the entered password matches. The dialog's dismiss listener reads it
     * to decide whether to re-enable the pay button.
     */
    private boolean m_isPayOK = false;
    private Button m_btnPay;            //支付按钮
    private ImageView m_userHeader;

    /**
     * Amount in yuan as text. It is parsed with Float.parseFloat both for the balance check and
     * for the cent conversion.
     */
    private String m_szMoney;           //金额
    private String m_szRemark;          //描述
    private String m_szNickName;        //接收者名称
    private int m_nCount;               //红包数量
    private boolean m_bIsgroup;         //是群还是个人
    private long m_ulFriendID;          //好友id
    private long m_ulGroupID;           //群id

    /**
     * Filled from the first wealth entry's sum; the formatted copy in m_textBalance is what the
     * pay check actually parses.
     */
    private Double m_szBalance;         //可用余额

    /**
     * Channel code sent with the charge request; always set together with m_sSetType.
     */
    private String m_szChannel;
    /**
     * Password as typed; only its MD5 is sent to the server.
     */
    private String m_szPayPwd;          //输入的支付密码
    public static PopupWindow m_menuWindow;

    @Override
    public int getMainLayout() {
        return R.layout.layout_paytype;
    }

    @Override
    protected void initVariables() {
        setTitle("选择支付方式");

        m_application = (MyApplication) getApplication();
        Intent intent = getIntent();
        m_szMoney = intent.getStringExtra("money");
        m_szRemark = intent.getStringExtra("remark");
        m_szNickName = intent.getStringExtra("nickname");
        // Missing extras fall back to one packet, group mode, and ids of 0.
        m_nCount = intent.getIntExtra("count", 1);
        m_bIsgroup = intent.getBooleanExtra("isgroup", true);
        m_ulFriendID = intent.getLongExtra("friendid", 0);
        m_ulGroupID = intent.getLongExtra("groupid", 0);


        //ping++支付参数
        PingppLog.DEBUG = true;
        // Start on the balance option, so pressing pay without touching a row goes through the
        // password path.
        m_sSetType = 0;
        m_szChannel = "remainder";
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        m_textTitle = (TextView) findViewById(R.id.text_title);
        m_textMoney = (TextView) findViewById(R.id.text_money);
        m_layoutRemainder = (RelativeLayout) findViewById(R.id.layout_remainder);
        m_layoutBankCard = (RelativeLayout) findViewById(R.id.layout_bank_card);
        m_layoutWechat = (RelativeLayout) findViewById(R.id.layout_wechat);
        m_layoutAlipay = (RelativeLayout) findViewById(R.id.layout_alipay);
        m_viewRemainder = (ImageView) findViewById(R.id.image_remainder);
        m_viewBankCard = (ImageView) findViewById(R.id.image_bank_card);
        m_viewWechat = (ImageView) findViewById(R.id.image_wechat);
        m_viewAlipay = (ImageView) findViewById(R.id.image_alipay);
        m_btnPay = (Button) findViewById(R.id.btn_pay);
        m_textBalance = getViewById(R.id.text_balance);
        m_userHeader = getViewById(R.id.user_header);

        // Shows the local user's avatar from the application's cached user info.
        ImageLoaderUtil.setHeader(m_userHeader, m_application.GetLocalUserInfo());

        m_textMoney.setText("￥" + m_szMoney);


        //余额支付选项
        m_layoutRemainder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each option listener sets the numeric option and channel code together and marks
                // only its own row as checked, so exactly one icon shows as selected after any
                // tap.
                m_sSetType = 0;
                m_szChannel = "remainder";
                m_viewRemainder.setImageResource(R.mipmap.ic_pay_checked);
                m_viewBankCard.setImageResource(R.mipmap.ic_pay_unchecked);
                m_viewWechat.setImageResource(R.mipmap.ic_pay_unchecked);
                m_viewAlipay.setImageResource(R.mipmap.ic_pay_unchecked);
            }
        });
        //银联支付选项
        m_layoutBankCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_sSetType = 1;
                m_szChannel = "upacp";
                m_viewRemainder.setImageResource(R.mipmap.ic_pay_unchecked);
                m_viewBankCard.setImageResource(R.mipmap.ic_pay_checked);
                m_viewWechat.setImageResource(R.mipmap.ic_pay_unchecked);
                m_viewAlipay.setImageResource(R.mipmap.ic_pay_unchecked);
            }
        });
        //微信支付选项
        m_layoutWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_sSetType = 2;
                m_szChannel = "wx";
                m_viewRemainder.setImageResource(R.mipmap.ic_pay_unchecked);
                m_viewBankCard.setImageResource(R.mipmap.ic_pay_unchecked);
                m_viewWechat.setImageResource(R.mipmap.ic_pay_checked);
                m_viewAlipay.setImageResource(R.mipmap.ic_pay_unchecked);
            }
        });
        //支付宝支付选项
        m_layoutAlipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_sSetType = 3;
                m_szChannel = "alipay";
                m_viewRemainder.setImageResource(R.mipmap.ic_pay_unchecked);
                m_viewBankCard.setImageResource(R.mipmap.ic_pay_unchecked);
                m_viewWechat.setImageResource(R.mipmap.ic_pay_unchecked);
                m_viewAlipay.setImageResource(R.mipmap.ic_pay_checked);
            }
        });
        //支付
        m_btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The balance text is whatever FetchMoney last wrote in "0.00" form;
                // Float.parseFloat throws if the text is not numeric.
                float balance = Float.parseFloat(m_textBalance.getText().toString().trim());
                float pay = Float.parseFloat(m_szMoney);
                // Only the balance option needs enough funds; the other channels are charged
                // outside the app.
                if (m_sSetType == 0) {
                    if (balance < pay) {
                        toast("余额不足！");
                        // The button stays enabled so the user can lower the amount elsewhere or
                        // pick another channel.
                        m_btnPay.setClickable(true);
                        m_btnPay.setBackgroundResource(R.drawable.shape_logout_btn);
                    } else {
                        // Disabling the button while the dialog is up stops a second tap from
                        // opening another dialog or starting a parallel charge.
                        m_btnPay.setClickable(false);
                        m_btnPay.setBackgroundResource(R.drawable.shape_logout_btn_ban);
                        //隐藏输入法
                        View viewScan = getWindow().peekDecorView();
                        if (viewScan != null) {
                            InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputmanger.hideSoftInputFromWindow(viewScan.getWindowToken(), 0);
                        }

                        // Clears any earlier result so the dismiss listener can tell whether this
                        // dialog ended with a verified password.
                        m_isPayOK = false;
                        PayTypeActivity activity = PayTypeActivity.this;
                        String s = m_szMoney;
                        String m_szRemainMoney = m_application.m_szRemainMoney;
                        MyApplication app = m_application;
                        IDialogAlertListener dialogListener = new IDialogAlertListener() {
                            @Override
                            public void onDialogCreate(Dialog dlg, Object param) {
                            }

                            @Override
                            public void onDialogOk(Dialog dlg, Object param) {
                                // The stored pay_password is compared with the MD5 hex of the
                                // entered text, so the stored value must be kept in that hashed
                                // form.
                                String pwd = SetMgr.GetString("pay_password", "");
                                if (pwd.equals(StringUtils.MD5(param + ""))) {
                                    // The flag must be set before cancel(), because cancel()
                                    // dismisses the dialog and fires the dismiss listener, which
                                    // would otherwise re-enable the button mid-payment.
                                    m_isPayOK = true;
                                    m_szPayPwd = param + "";
                                    dlg.cancel();       //检查密码成功
                                    FetchIsPayPassword();
                                } else {
                                    toast("密码错误，请重新输入");
                                }
                            }

                            @Override
                            public void onDialogCancel(Dialog dlg, Object param) {
                                dlg.cancel();
                            }

                            @Override
                            public void onDialogControl(Dialog dlg, Object param) {
                            }
                        };
                        Dialog dlg = new DialogPayPwd(activity, s, "", "", app, dialogListener);
                        // Covers every way the dialog can close without a verified password, such
                        // as cancel, back key or outside touch, by restoring the pay button.
                        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (!m_isPayOK) {
                                    m_btnPay.setClickable(true);
                                    m_btnPay.setBackgroundResource(R.drawable.shape_logout_btn);
                                }
                            }
                        });
                        dlg.show();
                        // These are set after show(), so closing by back key or outside touch
                        // stays allowed, and both routes end in the dismiss listener.
                        dlg.setCanceledOnTouchOutside(true);
                        dlg.setCancelable(true);
                    }
                } else {
                    // Third-party channels have no password step; a progress dialog is shown until
                    // the charge request returns.
                    m_btnPay.setClickable(false);
                    m_btnPay.setBackgroundResource(R.drawable.shape_logout_btn_ban);
                    CMTool.progressDialogShow(PayTypeActivity.this, "正在付款，请稍等...", false);
                    FetchIsPayPassword();
                }
            }
        });
    }

    private void FetchIsPayPassword() {
        // Amount is converted to integer cents. For example, "12.34" gives 12.34f × 100 ≈
        // 1233.9999, which Math.round turns into 1234, so rounding rather than truncation keeps
        // the cent.
        float f_money = Float.parseFloat(m_szMoney);
        int money = Math.round(f_money * 100);
        // Order number is the current epoch milliseconds followed by 7 random base-32 characters.
        final String orderNo = new Date().getTime() + randomString(7);

        // Balance payments go to GetPayCharge with the hashed password; every other channel goes
        // to GetCharge, which returns a charge object for Pingpp.
        if (m_sSetType == 0) {
            IRedbagResource iRedbagResource = UtilHttpRequest.getIRedbagResource();
            Call<Object> call = iRedbagResource.GetPayCharge(money, m_application.m_szSessionId, "示例应用红包", 4, orderNo,
                            "示例应用红包", m_szChannel, m_szRemark, m_nCount, m_ulFriendID, m_ulGroupID, m_szNickName,
                            StringUtils.MD5(m_szPayPwd));
            UtilModel.FetchMap(this, call, new ResultStringCallBack() {
                @Override
                public void onSuccess(Map<String, String> map) {
                    // A "ret" of "ok" means the server deducted the balance; any other value is
                    // treated as a failed payment.
                    if (map.get("ret").equals("ok")) {
                        CMTool.progressDialogDismiss();
                        // Same event as the Pingpp success path in onActivityResult, so listeners
                        // see one outcome for either route.
                        EventBus.getDefault().post(new EventBaseModel(m_szMoney, 10));
                        finish();
                        toast("支付成功！");
                    } else {
                        toast("支付失败！");
                        CMTool.progressDialogDismiss();
                        m_btnPay.setClickable(true);
                        m_btnPay.setBackgroundResource(R.drawable.shape_logout_btn);
                    }
                }

                @Override
                public void onFailure(String message) {
                    toast("支付失败！");
                    CMTool.progressDialogDismiss();
                    m_btnPay.setClickable(true);
                    m_btnPay.setBackgroundResource(R.drawable.shape_logout_btn);
                }
            });
        } else {
            IRedbagResource iRedbagResource = UtilHttpRequest.getIRedbagResource();
            Call<Object> call = iRedbagResource.GetCharge(money, m_application.m_szSessionId, "示例应用红包", 4,
                            orderNo, "示例应用红包", m_szChannel, "127.0.0.1", m_ulFriendID, m_ulGroupID, m_nCount, m_szRemark, m_szNickName);
            UtilModel.FetchMap(this, call, new ResultStringCallBack() {
                @Override
                public void onSuccess(Map<String, String> map) {
                    // For third-party channels a missing "ret" key means the map is the charge
                    // itself; any "ret" value is treated as a server-side failure.
                    String ret = map.get("ret");
                    if (ret == null) {
                        try {
                            // The flat string map is rebuilt into JSON text, because
                            // Pingpp.createPayment takes the charge as a JSON string.
                            JSONObject jsonObject = new JSONObject(map);
                            String charge = jsonObject.toString();
                            PingppLog.DEBUG = true;
                            // Starts the channel's payment flow; its outcome comes back through
                            // onActivityResult with Pingpp.REQUEST_CODE_PAYMENT.
                            Pingpp.createPayment(PayTypeActivity.this, charge);
                        } catch (Exception e) {
                            e.printStackTrace();
                            m_btnPay.setClickable(true);
                            m_btnPay.setBackgroundResource(R.drawable.shape_logout_btn);
                        }
                        // The progress dialog closes whether or not createPayment threw. On
                        // success the button stays disabled until the payment result arrives.
                        CMTool.progressDialogDismiss();
                    } else {
                        toast("支付失败！");
                        CMTool.progressDialogDismiss();
                        m_btnPay.setClickable(true);
                        m_btnPay.setBackgroundResource(R.drawable.shape_logout_btn);
                    }
                }

                @Override
                public void onFailure(String message) {
                    toast("支付失败！");
                    CMTool.progressDialogDismiss();
                    m_btnPay.setClickable(true);
                    m_btnPay.setBackgroundResource(R.drawable.shape_logout_btn);
                }
            });
        }
    }

    /**
     * One shared SecureRandom serves every call to randomString.
     */
    private static SecureRandom random = new SecureRandom();

    public static String randomString(int length) {
        // A 130-bit random number printed in base 32 has at most 26 digits, and fewer when the
        // number is small, so length must stay within the digits produced. For example, length 7
        // takes the first 7.
        return new BigInteger(130, random).toString(32).substring(0, length);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //支付页面返回处理
        if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // Pingpp reports its outcome in the "pay_result" extra as success, fail, cancel or
                // invalid.
                String result = data.getExtras().getString("pay_result");
                String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
                String extraMsg = data.getExtras().getString("extra_msg"); // 额外信息
                // Success follows the balance path: post the amount event and close the screen.
                if ("success".equals(result)) {
                    EventBus.getDefault().post(new EventBaseModel(m_szMoney, 10));
                    finish();
                } else {
                    // Any non-success result re-enables the button first. fail, cancel and invalid
                    // then also show a message, and any other value shows none.
                    m_btnPay.setClickable(true);
                    m_btnPay.setBackgroundResource(R.drawable.shape_logout_btn);
                    if ("fail".equals(result)) {
                        showMsg("支付失败", errorMsg, extraMsg);
                    } else if ("cancel".equals(result)) {
                        showMsg("取消支付", errorMsg, extraMsg);
                    } else if ("invalid".equals(result)) {
                        showMsg("支付插件未安装", errorMsg, extraMsg);
                    }
                }
            }
        }
    }

    /**
     * Shows title as the message under a fixed heading, with a single confirm button that only
     * closes the dialog.
     */
    public void showMsg(String title, String msg1, String msg2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(title);

        builder.setTitle("提示");
        builder.setPositiveButton("确定", null);

        builder.create().show();
    }


    @Override
    protected void loadData() {
        //获取我的资金（可用余额）
        FetchMoney();

        //获取我的红包限额
        m_application.m_IMCImpl.GetRedbagLimite();
    }

    /**
     * 获取我的资金（可用余额）
     */
    private void FetchMoney() {
        IMyWealth iMyWealth = UtilHttpRequest.getIMyWealth();
        Call<Object> call = iMyWealth.FetchMyMoney(m_application.m_szSessionId);
        MyWealthViewModel.FetchMyMoney(this, call, new ResultArrayCallBack() {
            @Override
            public void onSuccess(List list) {
                if (!StringUtils.isEmpty(list)) {
                    ArrayList<MyWealthEntity> lists = new ArrayList<>();
                    lists.addAll(list);
                    m_szBalance = lists.get(0).sum;
                    DecimalFormat df = new DecimalFormat("######0.00");
                    m_textBalance.setText(df.format(m_szBalance));
                    //刷新数据
                    updateSuccessView();
                }
            }

            @Override
            public void onFailure(String message) {
                updateSuccessView();
            }
        });
    }
}
