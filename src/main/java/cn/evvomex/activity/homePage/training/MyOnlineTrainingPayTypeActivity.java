/*
 * Shows a training order passed in the "item" extra and lets the user pay for it, either from the
 * in-app gold balance or through Ping++ with WeChat, Alipay or UnionPay. initVariables reads the
 * intent, and initViews fills the order details and wires four selector rows that set m_sSetType
 * and m_szChannel together with the check icons. The pay button checks login and a locally stored
 * pay password, then reaches FetchIsPayPassword either through a password dialog (balance) or
 * behind a progress dialog (other channels). The balance path calls PayTicket; the others fetch a
 * charge from GetMoneyCharge and hand it to Pingpp.createPayment, whose result comes back in
 * onActivityResult. Success posts an EventBaseModel to EventBus and finishes; every failure
 * re-enables the pay button that was disabled when payment started.
 */
package cn.evvomex.activity.homePage.training;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.activity.login.LoginActvity;
import cn.evvomex.activity.mine.gold.MyPayPwdUpdateActivity;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.dialog.DialogPayPwd;
import cn.evvomex.interfaces.IMyGold;
import cn.evvomex.listener.ResultArrayCallBack;
import cn.evvomex.listener.ResultStringCallBack;
import cn.evvomex.model.EventBaseModel;
import cn.evvomex.model.MyOnlineTrainingListEntity;
import cn.evvomex.model.MyWealthEntity;
import cn.evvomex.utils.CMTool;
import cn.evvomex.utils.IDialogAlertListener;
import cn.evvomex.utils.StringUtils;
import cn.evvomex.utils.imageutil.ImageLoaderUtil;
import cn.evvomex.utils.impl.SetMgr;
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
 * 支付方式
 */
public class MyOnlineTrainingPayTypeActivity extends BaseActivity {
    private RelativeLayout m_layoutRemainder;// 余额
    private RelativeLayout m_layoutBankCard;// 银行卡
    private RelativeLayout m_layoutWechat;// 微信
    private RelativeLayout m_layoutAlipay;// 支付宝
    private ImageView m_userHeader;// 头像
    TextView m_btnPay;// 立即支付按钮

    private TextView m_textCompany;// 名称
    private TextView m_textTitle;// 标题
    private TextView m_textType;// 分类
    private TextView m_textNumber;// 编号
    private TextView m_textMoney;// 金额
    private ImageView m_viewRemainder;// 余额
    private TextView m_textBalance;// 余额

    private ImageView m_viewBankCard;// 银行卡
    private ImageView m_viewWechat;// 微信
    private ImageView m_viewAlipay;// 支付宝

    private String m_szMoney;//金额
    private int m_nCount;//次数
    private long m_ulGroupID;//成员组ID
    private long m_ulFriendID;//对方编号
    private boolean m_bIsgroup;//是否为组
    private String m_szRemark;
    private MyApplication m_application;
    public static PopupWindow m_menuWindow;
    private String m_szNickName;
    /**
     * The initializer 3 is overwritten with 0 in initVariables, so the balance row is the
     * selection when the screen opens; each selector click and the branches in the pay handler and
     * FetchIsPayPassword read this code.
     */
    private short m_sSetType = 3;//0:余额,1:银行卡,2:微信,3:支付宝
    private String m_szChannel;//支付渠道类型,
    // 余额 -> "remainder",
    // 银联 -> "upacp",
    // 微信 -> "wx",
    // 支付宝 -> "alipay"
    private MyOnlineTrainingListEntity m_Entity;
    /**
     * Set true only after the typed password matches; the dialog's dismiss listener reads it to
     * decide whether to re-enable the pay button.
     */
    private boolean m_isPayOK = false;//验证密码是否成功
    private String m_szPayPwd;//输入的支付密码
    private Double m_szBalance;//我的钱包余额

    /**
     * One shared generator serves every call to the static randomString.
     */
    private static SecureRandom random = new SecureRandom();//生成随机数

    @Override
    public int getMainLayout() {
        return R.layout.layout_server_paytype;
    }

    @Override
    protected void initVariables() {
        setTitle("选择支付方式");
        m_application = ((MyApplication) getApplication());
        // initViews and FetchIsPayPassword dereference m_Entity without a null check, so the
        // "item" extra must be present.
        m_Entity = getIntent().getParcelableExtra("item");
        Intent intent = getIntent();
        // The entity amount is divided by 100 for display and for the dialog, e.g. 1999 gives
        // "19.99" and 1000 gives "10.0".
        m_szMoney = String.valueOf(m_Entity.m_dAmount / 100.0);
        m_szRemark = intent.getStringExtra("remark");
        m_szNickName = intent.getStringExtra("nickname");
        // Missing extras fall back to count 1, isgroup true, and 0 for both friend and group IDs.
        m_nCount = intent.getIntExtra("count", 1);
        m_bIsgroup = intent.getBooleanExtra("isgroup", true);
        m_ulFriendID = intent.getLongExtra("friendid", 0L);
        m_ulGroupID = intent.getLongExtra("groupid", 0L);
        PingppLog.DEBUG = true;    // 需要查看请求及返回信息时设为 true

        // The channel string is set together with the type code so both stay in step, as each
        // selector click also does.
        m_sSetType = 0;//默认选择余额
        m_szChannel = "remainder";
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        m_textCompany = (TextView) findViewById(R.id.text_company);
        m_textTitle = (TextView) findViewById(R.id.text_title);
        m_textType = (TextView) findViewById(R.id.text_type);
        m_textNumber = (TextView) findViewById(R.id.text_number);
        m_textMoney = (TextView) findViewById(R.id.text_money);
        m_layoutRemainder = (RelativeLayout) findViewById(R.id.layout_remainder);
        m_layoutBankCard = (RelativeLayout) findViewById(R.id.layout_bank_card);
        m_layoutWechat = (RelativeLayout) findViewById(R.id.layout_wechat);
        m_layoutAlipay = (RelativeLayout) findViewById(R.id.layout_alipay);
        m_viewRemainder = (ImageView) findViewById(R.id.image_remainder);
        m_viewBankCard = (ImageView) findViewById(R.id.image_bank_card);
        m_viewWechat = (ImageView) findViewById(R.id.image_wechat);
        m_viewAlipay = (ImageView) findViewById(R.id.image_alipay);
        m_btnPay = (TextView) findViewById(R.id.btn_pay);
        m_textBalance = getViewById(R.id.text_balance);
        // 初始化头像
        m_userHeader = getViewById(R.id.image_head);
        ImageLoaderUtil.defaultImage(m_userHeader, m_Entity.m_szProductPic);

        m_textCompany.setText(m_Entity.m_szAgencyBaseName);
        m_textTitle.setText(m_Entity.m_szProductName);
        // A null or empty first-level kind shows the fixed "暂无分类" text instead.
        if (m_Entity.m_szKind1 != null && !m_Entity.m_szKind1.equals("")) {
            m_textType.setText(m_Entity.m_szKind1);
        } else {
            m_textType.setText("暂无分类");
        }
        m_textNumber.setText("订单号：" + m_Entity.m_szOrderNo);
        // Uses the same /100.0 conversion as m_szMoney, so 1999 is shown as "19.99金币".
        m_textMoney.setText(String.valueOf(m_Entity.m_dAmount / 100.0) + "金币");
        // The balance comes from the static MyApplication.m_szRemainMoney rather than from
        // BalanceCallBack's m_szBalance.
        m_textBalance.setText(MyApplication.m_szRemainMoney + "金币");

        // The four selector rows behave like radio buttons: each sets its type code (0 to 3) and
        // channel string, marks its own icon checked and the other three unchecked.
        m_layoutRemainder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_sSetType = 0;
                m_szChannel = "remainder";
                // 选择余额
                m_viewRemainder.setImageResource(R.mipmap.ic_pay_checked);
                m_viewBankCard.setImageResource(R.mipmap.ic_pay_unchecked);
                m_viewWechat.setImageResource(R.mipmap.ic_pay_unchecked);
                m_viewAlipay.setImageResource(R.mipmap.ic_pay_unchecked);
            }
        });
        m_layoutBankCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_sSetType = 1;
                m_szChannel = "upacp";
                // 选择银行卡
                m_viewRemainder.setImageResource(R.mipmap.ic_pay_unchecked);
                m_viewBankCard.setImageResource(R.mipmap.ic_pay_checked);
                m_viewWechat.setImageResource(R.mipmap.ic_pay_unchecked);
                m_viewAlipay.setImageResource(R.mipmap.ic_pay_unchecked);
            }
        });
        m_layoutWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_sSetType = 2;
                m_szChannel = "wx";
                //选择微信
                m_viewRemainder.setImageResource(R.mipmap.ic_pay_unchecked);
                m_viewBankCard.setImageResource(R.mipmap.ic_pay_unchecked);
                m_viewWechat.setImageResource(R.mipmap.ic_pay_checked);
                m_viewAlipay.setImageResource(R.mipmap.ic_pay_unchecked);
            }
        });
        m_layoutAlipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_sSetType = 3;
                m_szChannel = "alipay";
                //选择支付宝
                m_viewRemainder.setImageResource(R.mipmap.ic_pay_unchecked);
                m_viewBankCard.setImageResource(R.mipmap.ic_pay_unchecked);
                m_viewWechat.setImageResource(R.mipmap.ic_pay_unchecked);
                m_viewAlipay.setImageResource(R.mipmap.ic_pay_checked);
            }
        });
        m_btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a login the user is sent to the login screen and nothing else happens;
                // the button stays enabled.
                if (!((MyApplication) getApplication()).IsLogin()) {
                    jumpActivity(new Intent(MyOnlineTrainingPayTypeActivity.this, LoginActvity.class));
                    return;
                }

                //支付密码
                if (StringUtils.isEmpty(SetMgr.GetString("pay_password", ""))) {
                    toast("您尚未设置创业金币支付密码，将为您跳转设置支付密码页面！");
                    Intent intent = new Intent(MyOnlineTrainingPayTypeActivity.this, MyPayPwdUpdateActivity.class);
                    startActivity(intent);
                } else {
                    // Only the balance path asks for the password; the other channels skip the
                    // dialog and go straight to the charge request.
                    if (m_sSetType == 0) {
                        //余额支付
                        m_isPayOK = false;
                        m_btnPay.setClickable(false);
                        m_btnPay.setBackgroundResource(R.drawable.shape_logout_btn_ban);

                        // peekDecorView can return null before the window is created, hence the
                        // check before hiding the soft keyboard.
                        View viewScan = getWindow().peekDecorView();
                        if (viewScan != null) {
                            InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputmanger.hideSoftInputFromWindow(viewScan.getWindowToken(), 0);
                        }
                        // The dialog shows m_szMoney as the amount; its OK callback receives the
                        // typed password as param.
                        Dialog dlg = new DialogPayPwd(MyOnlineTrainingPayTypeActivity.this,
                                m_szMoney,
                                "",
                                "",
                                m_application,
                                new IDialogAlertListener() {
                                    @Override
                                    public void onDialogCreate(Dialog dlg, Object param) {

                                    }

                                    @Override
                                    public void onDialogControl(Dialog dlg, Object param) {

                                    }

                                    @Override
                                    public void onDialogOk(Dialog dlg, Object param) {
                                        String pwd = SetMgr.GetString("pay_password", "");
                                        // The stored setting holds an MD5 hash, so the typed text
                                        // is hashed with the same StringUtils.MD5 before
                                        // comparing; a mismatch keeps the dialog open with a
                                        // toast.
                                        if (pwd.equals(StringUtils.MD5(param + ""))){
                                            // m_isPayOK must be set before dlg.cancel(), because
                                            // cancelling fires the dismiss listener, which would
                                            // otherwise re-enable the button during the request.
                                            m_isPayOK = true;
                                            m_szPayPwd = param + "";
                                            dlg.cancel();

                                            // m_szPayPwd is stored before this call because the
                                            // balance request hashes it again for the server.
                                            FetchIsPayPassword();
                                        } else {
                                            toast("密码错误，请重新输入");
                                        }
                                    }

                                    @Override
                                    public void onDialogCancel(Dialog dlg, Object param) {
                                        dlg.cancel();
                                    }
                                });
                        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Covers both the cancel button and a touch outside the dialog: if
                                // the password was never verified, the button becomes usable
                                // again.
                                if (!m_isPayOK) {
                                    m_btnPay.setClickable(true);
                                    m_btnPay.setBackgroundResource(R.drawable.shape_logout_btn);
                                }
                            }
                        });
                        dlg.show();
                        dlg.setCanceledOnTouchOutside(true);
                        dlg.setCancelable(true);
                    } else {
                        // The button is disabled and a non-cancelable progress dialog is shown;
                        // both are undone by the callbacks in FetchIsPayPassword.
                        m_btnPay.setClickable(false);
                        m_btnPay.setBackgroundResource(R.drawable.shape_logout_btn_ban);
                        CMTool.progressDialogShow(MyOnlineTrainingPayTypeActivity.this, "正在付款，请稍等...", false);
                        //微信、银行卡、支付宝
                        FetchIsPayPassword();
                    }
                }
            }
        });
    }

    /**
     * Sends the payment request for the chosen type; its success and failure callbacks own the
     * reset of the pay button and the progress dialog.
     */
    private void FetchIsPayPassword() {
        float f_money = Float.parseFloat(m_szMoney);
        int money = (int) (f_money * 100);
        String orderNo = new java.util.Date().getTime() + randomString(7);//订单号

        if (m_sSetType == 0) {
            //余额支付
            IMyGold iMyGold = UtilHttpRequest.getIMyGoldWeb();
            // Pays by order number with the MD5 of the verified password, the session ID and the
            // platform string "Android".
            Call<Object> call = iMyGold.PayTicket(MyApplication.m_szSessionId,
                    m_Entity.m_szOrderNo,
                    StringUtils.MD5(m_szPayPwd),
                    MyApplication.m_szQuarterid,
                    "Android",
                    "");
            UtilModel.FetchMap(MyOnlineTrainingPayTypeActivity.this, call, new ResultStringCallBack() {
                @Override
                public void onSuccess(Map<String, String> map) {
                    // Only a "ret" value of "ok" counts as success; any other value or a transport
                    // failure re-enables the button.
                    if (map.get("ret").equals("ok")) {
                        // The balance path never shows the progress dialog, but dismissing it here
                        // is still done, as in the other callbacks.
                        CMTool.progressDialogDismiss();
                        // Listeners on EventBus receive the paid amount with code 10; the same
                        // event is posted after a successful Ping++ payment in onActivityResult.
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
                public void onFailure(String string) {
                    toast("支付失败！");
                    CMTool.progressDialogDismiss();
                    m_btnPay.setClickable(true);
                    m_btnPay.setBackgroundResource(R.drawable.shape_logout_btn);
                }
            });
        } else {
            //微信、银行卡、支付宝
            String type = "";
            // WeChat maps to "21" and Alipay to "32"; any other type code, including bank card
            // (1), leaves type empty.
            if (m_sSetType == 2) {//微信支付
                type = "21";
            } else if (m_sSetType == 3) {//支付宝支付
                type = "32";
            }
            // The last argument "2" marks the payment as being for goods, per the inline comment.
            Call<Object> call = UtilHttpRequest.getIRedbagResource().GetMoneyCharge(
                    m_Entity.m_szOrderNo,
                    type,// 支付渠道类型,
                    // 微信 -> 21,
                    // 支付宝 -> 32
                    "2");//支付激活类型：2-商品
            UtilModel.FetchMap(MyOnlineTrainingPayTypeActivity.this, call, new ResultStringCallBack() {
                @Override
                public void onSuccess(Map<String, String> map) {
                    String ret = map.get("ret");
                    // A response with no "ret" key is taken as the charge object itself; a present
                    // "ret" means the server returned an error.
                    if (ret == null) {
                        // 返回内容即为支付凭据
                        try {
                            // The whole response map is rebuilt as JSON text, because
                            // Pingpp.createPayment takes the charge as a string.
                            JSONObject json = new JSONObject(map);
                            String charge = json.toString();
                            PingppLog.DEBUG = true;
                            // Ping++ opens the payment flow; its outcome is delivered to
                            // onActivityResult under Pingpp.REQUEST_CODE_PAYMENT.
                            Pingpp.createPayment(MyOnlineTrainingPayTypeActivity.this, charge);
                        } catch (Exception e) {
                            e.printStackTrace();
                            m_btnPay.setClickable(true);
                            m_btnPay.setBackgroundResource(R.drawable.shape_logout_btn);
                        }
                        // Runs whether or not the launch threw, so the progress dialog never stays
                        // open after a charge response.
                        CMTool.progressDialogDismiss();
                    } else {
                        toast("支付失败！");
                        CMTool.progressDialogDismiss();
                        m_btnPay.setClickable(true);
                        m_btnPay.setBackgroundResource(R.drawable.shape_logout_btn);
                    }
                }

                @Override
                public void onFailure(String string) {
                    toast("支付失败！");
                    CMTool.progressDialogDismiss();
                    m_btnPay.setClickable(true);
                    m_btnPay.setBackgroundResource(R.drawable.shape_logout_btn);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //支付页面返回处理
        if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
            // Only RESULT_OK with the Ping++ request code is handled; pay_result then carries one
            // of the four strings listed below.
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getExtras().getString("pay_result");
                /* 处理返回值
                 * "success" - payment succeed
                 * "fail"    - payment failed
                 * "cancel"  - user canceld
                 * "invalid" - payment plugin not installed
                 */
                String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
                String extraMsg = data.getExtras().getString("extra_msg"); // 额外信息
                // A successful third-party payment posts the same event as the balance path and
                // closes the screen.
                if ("success".equals(result)) {
                    EventBus.getDefault().post(new EventBaseModel(m_szMoney, 10));
                    finish();
                } else {
                    // On any non-success result the pay button is re-enabled before the message is
                    // shown.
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
     * Shows the given title as the dialog message under the fixed "提示" heading, with a single
     * confirm button that only closes the dialog.
     */
    public void showMsg(String title, String msg1, String msg2) {
        String str = title;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(str);
        builder.setTitle("提示");
        builder.setPositiveButton("确定", null);
        builder.create().show();
    }

    @Override
    protected void loadData() {
        // Calls GetRedbagLimite on the application's m_IMCImpl before updating the view.
        m_application.m_IMCImpl.GetRedbagLimite();

        updateSuccessView();
    }

    /**
     * 生成随机字符串
     */
    public static String randomString(int length) {
        // A 130-bit random number written in base 32 has at most 26 digits (5 bits per digit), and
        // the first length characters are kept; FetchIsPayPassword asks for 7.
        return new BigInteger(130, random).toString(32).substring(0, length);
    }

    /**
     * Static nested callback that keeps an explicit reference to the activity and writes its
     * results into the activity's fields and views.
     */
    static class BalanceCallBack extends ResultArrayCallBack {
        final MyOnlineTrainingPayTypeActivity activity;

        BalanceCallBack(MyOnlineTrainingPayTypeActivity myOnlineTrainingPayTypeActivity) {
            activity = myOnlineTrainingPayTypeActivity;
        }

        @Override
        public void onSuccess(List list) {
            // An empty list leaves balance and button text unchanged, and updateSuccessView is not
            // called.
            if (!StringUtils.isEmpty(list)) {
                ArrayList<MyWealthEntity> lists = new ArrayList<MyWealthEntity>();
                lists.addAll(list);
                // Only the first MyWealthEntity's sum is used as the wallet balance.
                activity.m_szBalance = lists.get(0).sum;
                // The pattern forces exactly two decimals, so 12.5 is shown as "12.50" and 3 as
                // "3.00"; the result replaces the pay button's text.
                DecimalFormat df = new DecimalFormat("######0.00");
                activity.m_btnPay.setText(df.format(activity.m_szBalance));
                activity.updateSuccessView();
            }
        }

        @Override
        public void onFailure(String string) {
            // updateSuccessView is also called on failure, so the view is refreshed whether or not
            // the balance loaded.
            activity.updateSuccessView();
        }
    }

}
