/*
 * Renders the order form for an online course and submits the order after a phone check by SMS
 * code. initVariables takes the application object and the course entity from the launching
 * intent, and initViews binds the views, fills title and price through setData, wires every click
 * handler and registers an observer on the SMS provider. Tapping the code button makes a
 * four-digit code on the device, sends it through a SOAP call run as a FutureTask on a worker
 * thread, then starts a sixty-second countdown. Incoming SMS changes trigger getSmsFromPhone,
 * which can fill the code field. The order button checks the message length, the code and the
 * agreement box, then PostOrder sends quantity m_Value and discount mode m_szExperttype and routes
 * on the returned Status.
 */
package cn.evvomex.activity.homePage.training;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.activity.homePage.server.ServerSpaceActivity;
import cn.evvomex.activity.mine.gold.MyOrderDetailActivity;
import cn.evvomex.activity.mine.gold.RuleActivity;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.listener.ResultStringCallBack;
import cn.evvomex.model.OnlineTrainingDetailsEntity;
import cn.evvomex.popupwindow.PopupWindowOrderMode;
import cn.evvomex.utils.CMTool;
import cn.evvomex.utils.Cmd;
import cn.evvomex.utils.StringUtils;
import cn.evvomex.utils.imageutil.ImageLoaderUtil;
import cn.evvomex.view.NumberAddSubView;
import cn.evvomex.viewModel.UtilModel;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import retrofit2.Call;

public class OnlineTrainingOrderActivity extends BaseActivity {
    @Override
    public int getMainLayout() {
        return R.layout.activity_train_order;
    }

    @Override
    protected void initVariables() {
        // Both values read here are used by initViews and by the click handlers, so they must be
        // set before the views are wired.
        m_application = (MyApplication) getApplication();
        // The course entity comes from the "item" extra; setData and both price listeners
        // dereference it and parse its tuition without a null check.
        m_entityDetail = getIntent().getParcelableExtra("item");
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setTitle("订购详情");

        m_layoutOrg = getViewById(R.id.layout_org);
        m_textOrg = getViewById(R.id.text_org);
        m_imageHeader = getViewById(R.id.image);
        m_textServer = getViewById(R.id.text_server);
        m_textType = getViewById(R.id.text_type);
        m_textPrice = getViewById(R.id.text_price);
        m_layoutMode = getViewById(R.id.layout_mode);
        m_textMode = getViewById(R.id.text_mode);
        m_textContent = getViewById(R.id.text_content);
        m_textPhone = getViewById(R.id.edit_phonel);
        m_textCode = getViewById(R.id.edit_code);
        m_textSendCode = getViewById(R.id.text_get_code);
        m_textMoney = getViewById(R.id.text_money);
        m_layoutOrder = getViewById(R.id.layout_order);

        m_viewAddSub = (NumberAddSubView) findViewById(R.id.nb_addsub_view);
        m_textCheck = (TextView) findViewById(R.id.text_check);
        m_Check = (CheckBox) findViewById(R.id.check);

        // The span starts after the two-character prefix and runs to the end of the 17-character
        // text, so only the bracketed agreement title is clickable.
        SpannableString spanableInfo = new SpannableString("同意《安徽省创业金币服务交易协议》");
        spanableInfo.setSpan(new Clickable(clickListener), 2, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        m_textCheck.setText(spanableInfo);
        // LinkMovementMethod is what lets the ClickableSpan receive taps; without it the text
        // would show but not respond.
        m_textCheck.setMovementMethod(LinkMovementMethod.getInstance());

        // Pre-fills the phone field with the logged-in user's mobile; OnSendCode reads the field
        // again, so the user can change it.
        m_textPhone.setText(m_application.GetLocalUserInfo().m_szMobile);

        setData();

        // Both buttons store the new quantity in m_Value, which PostOrder sends and which sets the
        // amount passed to the payment screen.
        m_viewAddSub.setOnButtonClickListenter(new NumberAddSubView.OnButtonClickListenter() {
            @Override
            public void onButtonAddClick(View view, int value) {
                m_Value = value;
                // Total is tuition times quantity as a double, shown as coins when m_lIscyq is 1
                // and as yuan otherwise; for tuition "50" and quantity 3 the text becomes "150.0"
                // plus the coin suffix.
                m_textMoney.setText(m_entityDetail.m_lIscyq == 1 ? Double.valueOf(m_entityDetail.m_szTuition) * value + "金币" : "￥" + Double.valueOf(m_entityDetail.m_szTuition) * value);
            }

            @Override
            public void onButtonSubClick(View view, int value) {
                m_Value = value;
                m_textMoney.setText(m_entityDetail.m_lIscyq == 1 ? Double.valueOf(m_entityDetail.m_szTuition) * value + "金币" : "￥" + Double.valueOf(m_entityDetail.m_szTuition) * value);
            }
        });

        m_layoutOrg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the provider's page only when an agency base id is present; otherwise a
                // toast says provider info is not yet updated.
                if (!TextUtils.isEmpty(m_entityDetail.m_szAgencyBaseId)) {
                    Intent intent = new Intent(OnlineTrainingOrderActivity.this,
                            ServerSpaceActivity.class);
                    intent.putExtra("uid", m_entityDetail.m_szAgencyBaseId);
                    jumpActivity(intent);
                } else {
                    toast("服务商信息暂未更新");
                }
            }
        });

        m_layoutMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup gets the current mode string so it can mark the current choice; a
                // selection comes back through OrderModePopupWindow.SelectType.
                OrderModePopupWindow popup = new OrderModePopupWindow(OnlineTrainingOrderActivity.this, v,
                        v.getWidth(), null, m_szExperttype);
                popup.setOnDismissListener(new OrderModeDismissListener());
                popup.showAsDropDown(v);
            }
        });

        m_layoutOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in a fixed order: message over 200 characters, then code mismatch,
                // then the agreement box; only when all pass is PostOrder called.
                if (m_textContent.getText().toString().trim().length() > 200) {
                    toast("给卖家留言信息不能超过200字");
                } else if (StringUtils.isEmpty(m_szCode) || !m_szCode.equals(m_textCode.getText().toString().trim())) {
                    toast("请输入正确的验证码");
                } else if (m_Check.isChecked()) {
                    PostOrder();
                } else {
                    toast("认真阅读并勾选《安徽省创业金币服务交易协议》！");
                }
            }
        });

        m_textSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the send entirely when CMTool reports no network, leaving the button
                // clickable.
                if (!CMTool.CheckNetwork(OnlineTrainingOrderActivity.this)) {
                    toast("当前网络不可用，请检查网络设置");
                } else {
                    OnSendCode(SEND_CODE);
                }
            }
        });

        // The observer is bound to smsHandler and watches the SMS provider and its descendant
        // URIs; onDestroy unregisters the same instance.
        m_receiver = new SmsObserver(this, smsHandler);
        getContentResolver().registerContentObserver(SMS_INBOX, true, m_receiver);
    }

    @Override
    protected void loadData() {
        updateSuccessView();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so that no SMS change reaches getSmsFromPhone after
        // the views are torn down.
        getContentResolver().unregisterContentObserver(m_receiver);
        super.onDestroy();
    }

    private void setData() {
        m_textServer.setText(m_entityDetail.m_szTitle);
        ImageLoaderUtil.defaultImage(m_imageHeader, m_entityDetail.m_szImage, R.mipmap.image_header);
        m_textType.setText("在线课堂");
        // When m_lIscyq is 1 the price is truncated to an integer and shown in coins, so "50.8"
        // displays as 50; otherwise the full double is shown with the yuan sign.
        if (m_entityDetail.m_lIscyq == 1) {
            m_textPrice.setText(String.valueOf(Double.valueOf(m_entityDetail.m_szTuition).intValue()) + "金币");
            m_textMoney.setText(String.valueOf(Double.valueOf(m_entityDetail.m_szTuition).intValue()) + "金币");
        } else {
            m_textPrice.setText("￥" + Double.valueOf(m_entityDetail.m_szTuition));
            m_textMoney.setText("￥" + Double.valueOf(m_entityDetail.m_szTuition));
        }
        // A null or empty agency name falls back to a placeholder meaning no provider.
        if (m_entityDetail.m_szAgencyName != null && !m_entityDetail.m_szAgencyName.equals("")) {
            m_textOrg.setText(m_entityDetail.m_szAgencyName);
        } else {
            m_textOrg.setText("暂无服务商");
        }
    }

    /**
     * 提交订单
     */
    public void PostOrder() {
        // Does nothing when no entity was passed, so no progress dialog is shown either.
        if (m_entityDetail != null) {
            CMTool.progressDialogShow(OnlineTrainingOrderActivity.this, "请稍候...", false);
            String szName = "";
            // Sends the real name when one is set and falls back to the nickname otherwise.
            if (StringUtils.isEmpty(m_application.GetLocalUserInfo().m_szRealName)) {
                szName = m_application.GetLocalUserInfo().m_szNickName;
            } else {
                szName = m_application.GetLocalUserInfo().m_szRealName;
            }
            // Submits the course base id, the trimmed message, the "PxCourse" type, the discount
            // mode and the quantity together with the session id.
            Call<Object> call = UtilHttpRequest.getIServerResources().
                    FetchFCHOrder("YOUR_CLIENT_KEY",
                            MyApplication.m_szSessionId,
                            "Android",
                            m_entityDetail.m_szBaseId,
                            m_textContent.getText().toString().trim(),
                            "PxCourse",
                            m_szExperttype,
                            m_Value);

            UtilModel.FetchMap(this,
                    call,
                    new ResultStringCallBack() {
                        @Override
                        public void onSuccess(Map<String, String> map) {
                            // The progress dialog is dismissed first on success and on failure, so
                            // every outcome leaves the screen usable.
                            CMTool.progressDialogDismiss();
                            if (map != null) {
                                final String result = map.get("Status");
                                final String orderNo = map.get("OrderNumber");
                                final String orderId = map.get("OrderId");
                                final String Info = map.get("Info");
                                // Status "1" is success: a zero tuition just closes the screen,
                                // any other amount closes it and opens the payment screen with the
                                // new order number and id.
                                if (result.equals("1")) {
                                    toast("提交成功");
                                    if (Double.valueOf(m_entityDetail.m_szTuition) == 0) {
                                        finish();
                                    } else {
                                        finish();
                                        Intent intent = new Intent(
                                                OnlineTrainingOrderActivity.this,
                                                OnlinePayTypeActivity.class);
                                        m_entityDetail.m_szOrderNo = orderNo;
                                        m_entityDetail.m_szOrderId = orderId;
                                        intent.putExtra("item", m_entityDetail);
                                        // The amount is tuition times quantity truncated to int,
                                        // so tuition "50.5" with quantity 3 gives 151.5 and sends
                                        // "151".
                                        intent.putExtra("money", "" + (int) (Double.valueOf(m_entityDetail.m_szTuition) * m_Value));
                                        jumpActivity(intent);
                                    }

                                } else if (result.equals("2")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            OnlineTrainingOrderActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                                    builder.setTitle("提示：");
                                    builder.setMessage(Info);
                                    builder.setPositiveButton("去支付", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            Intent intent = new Intent(OnlineTrainingOrderActivity.this, OnlinePayTypeActivity.class);
                                            m_entityDetail.m_szOrderNo = orderNo;
                                            m_entityDetail.m_szOrderId = orderId;
                                            intent.putExtra("item", m_entityDetail);
                                            intent.putExtra("money", "" + (int) (Double.valueOf(m_entityDetail.m_szTuition) * m_Value));
                                            jumpActivity(intent);
                                            finish();
                                        }

                                    });

                                    builder.setNegativeButton("取消", null);
                                    builder.create();
                                    builder.show();
                                } else if (result.equals("0")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(OnlineTrainingOrderActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                                    builder.setTitle("提示：");
                                    builder.setMessage(Info);
                                    builder.setNegativeButton("确定", null);
                                    builder.create();
                                    builder.show();

                                } else if (result.equals("3")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(OnlineTrainingOrderActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                                    builder.setTitle("提示：");
                                    builder.setMessage(Info);
                                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(OnlineTrainingOrderActivity.this, MyOrderDetailActivity.class);
                                            intent.putExtra("id", orderId);
                                            jumpActivity(intent);
                                        }
                                    });
                                    builder.create();
                                    builder.show();
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(OnlineTrainingOrderActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                                    builder.setTitle("提示：");
                                    builder.setMessage(Info);
                                    builder.setNegativeButton("确定", null);
                                    builder.create();
                                    builder.show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(String string) {
                            // On failure only the dialog is closed; no message is shown and the
                            // form stays as it was.
                            CMTool.progressDialogDismiss();
                        }
                    }
            );
        }
    }

    /**
     * 公共发送验证码
     *
     * @param szSendCode 调用的Web服务名称
     **/
    private void OnSendCode(String szSendCode) {
        // m_szMobile is read later by CallSendCode on the worker thread, so it must be set before
        // the task starts.
        m_szMobile = m_textPhone.getText().toString().trim();
        if (!CMTool.getIsMobile(m_szMobile)) {
            toast("请填写正确的手机号");
        } else {
            m_szMobileTemp = m_szMobile;
            // Draws 0 to 9999 and pads to four digits, so 42 becomes "0042"; this same value is
            // sent in the SMS text and later compared with the typed code.
            m_szCode = String.format("%04d", new SecureRandom().nextInt(10000));
            m_futureTask = new FutureTask<Object>(new CallSendCode(szSendCode));
            Thread sendCodeThread = new Thread(m_futureTask);
            sendCodeThread.start();
            // Disabling the button blocks a second send while this one is running; it is
            // re-enabled on failure or when the countdown ends.
            m_textSendCode.setClickable(false);
            new Thread() {
                @Override
                public void run() {
                    // The watcher thread spins until the send task finishes, then hands the result
                    // to the UI thread, since toasts and view changes must run there.
                    while (!m_futureTask.isDone()) {
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                String szRes = (String) m_futureTask.get();
                                boolean bSent = false;
                                // Any response text containing "success" counts as sent; the "0"
                                // CallSendCode returns when there is no response counts as
                                // failure.
                                if (szRes.contains("success")) {
                                    bSent = true;
                                }
                                if (bSent) {

                                    toast("验证码已发送至您的手机，请注意查收");
                                    new UpdateUITask().execute();
                                } else {
                                    toast("发送失败");
                                    m_textSendCode.setClickable(true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                toast("发送失败");
                                m_textSendCode.setClickable(true);
                            }
                        }
                    });
                }
            }.start();
        }
    }

    public void getSmsFromPhone() {
        ContentResolver cr = getContentResolver();
        String[] projection = new String[]{"body"};
        // Only messages from the last ten minutes are read: 10 * 60 * 1000 is 600000 ms before
        // now.
        String where = "date >  " + (System.currentTimeMillis() - 10 * 60 * 1000);
        Cursor cur = cr.query(SMS_INBOX, projection, where, null, "date desc");
        if (null == cur)
            return;
        // With "date desc" the first row is the newest message, and only that one is looked at.
        if (cur.moveToNext()) {
            String body = cur.getString(cur.getColumnIndex("body"));
            // The body must contain the platform name in the code message sent by CallSendCode;
            // the text is then passed through CMTool.getNum and placed in the code field.
            if (null != body && body.contains("安徽省创业服务云平台") && m_textCode != null) {
                String sms = CMTool.getNum(body);
                m_textCode.setText(sms);
            }
        }
        cur.close();
    }

    /**
     * Counts down from 60 in one-second steps on a background thread and updates the button label
     * through publishProgress.
     */
    private class UpdateUITask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            int nCount = 60;
            // Each pass sleeps one second and then publishes, so the label shows 60 after the
            // first second and 1 just before onPostExecute.
            while (nCount != 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                publishProgress(String.valueOf(nCount));
                --nCount;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after the loop ends, restoring the original label and letting
            // the user ask for a new code.
            m_textSendCode.setClickable(true);
            m_textSendCode.setText("获取验证码");
            m_textCode.invalidate();
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            m_textSendCode.setText(String.format("重新获取(%s)", values[0]));
            // The code field is redrawn once when the count reaches 9.
            if (values[0].equals("9")) {
                m_textCode.invalidate();
            }
            super.onProgressUpdate(values);
        }
    }

    /**
     * The handler holds no logic; it only gives SmsObserver a thread to deliver onChange on, the
     * one that built the activity.
     */
    public Handler smsHandler = new Handler() {

    };

    /**
     * Routes taps on the agreement span to a plain View.OnClickListener.
     */
    class Clickable extends ClickableSpan {
        private final View.OnClickListener mListener;

        public Clickable(View.OnClickListener l) {
            mListener = l;
        }

        @Override
        public void onClick(View v) {
            mListener.onClick(v);
        }

        @Override
        public void updateDrawState(TextPaint ds) {//为文本设置颜色
            // Only the color is set; super.updateDrawState is not called, so the default link
            // styling such as the underline is not applied.
            ds.setColor(getResources().getColor(R.color.blue));
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds the agreement page address from the shared web base in Cmd and opens it in
            // RuleActivity.
            String webUrl = Cmd.HttpWebUrl + "RuleFile/VouchersDealRule.html";
            Intent intent = new Intent(OnlineTrainingOrderActivity.this, RuleActivity.class);
            intent.putExtra("url", webUrl);
            jumpActivity(intent);
        }
    };

    /**
     * Runs on the worker thread started by OnSendCode and returns the web service's reply as a
     * string.
     */
    private class CallSendCode implements Callable<Object> {
        String m_szSendCode = "";

        public CallSendCode(String szSendCode) {
            m_szSendCode = szSendCode;
        }

        @Override
        public Object call() throws Exception {
            HttpTransportSE ht = new HttpTransportSE(SERVICE_URL);
            ht.debug = true;
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER12);
            String jsonStr = "";
            JSONObject jsonObject = new JSONObject();
            try {
                // The JSON payload carries the receiving phone and a message body that embeds
                // m_szCode, both read from fields set just before the task started.
                jsonObject.put("UserType", 0);
                jsonObject.put("SendUserId", m_application.m_IMCImpl.GetLocalUserID());
                jsonObject.put("SendTime", "");
                jsonObject.put("ReceivePhoneNumber", m_szMobile);
                jsonObject.put("PlatForm", "Android");
                jsonObject.put("Content", "验证码：" + m_szCode + "【安徽省创业服务云平台】");
                jsonStr = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The SOAP method name is the one passed in, and the SOAP action is the namespace
            // followed by that same name.
            SoapObject soapObject = new SoapObject(SERVICE_NS, m_szSendCode);
            soapObject.addProperty("jsonString", jsonStr);
            envelope.bodyOut = soapObject;
            // dotNet mode is turned on for an ASMX service, which expects its parameters
            // namespace-qualified.
            envelope.dotNet = true;
            ht.call(SERVICE_NS + m_szSendCode, envelope);
            // Stays "0" when the envelope has no response; otherwise the first property of the
            // response body is returned as text.
            String resultStr = "0";
            if (envelope.getResponse() != null) {
                SoapObject result = (SoapObject) envelope.bodyIn;
                resultStr = result.getProperty(0).toString();
            }
            return resultStr;
        }
    }

    class SmsObserver extends ContentObserver {
        /**
         * The context argument is not kept; only the handler is passed on to ContentObserver.
         */
        public SmsObserver(Context context, Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Any change to the SMS provider triggers a new scan of the latest message.
            getSmsFromPhone();
        }

    }

    class OrderModePopupWindow extends PopupWindowOrderMode {

        OrderModePopupWindow(
                Activity activity, View parent, float alpha, AdapterView.OnItemClickListener itemClickListener,
                String szSelected
        ) {
            super(activity, parent, alpha, itemClickListener, szSelected);
        }

        @Override
        public void SelectType(final String szType, String szDepartment, String szPlace, String szProvince, String szCity, String szDistrinct) {
            // The chosen mode comes from the szPlace argument; the no-discount label is shown as
            // is but stored as an empty string, so an empty mode is what PostOrder sends for it.
            m_szExperttype = szPlace;
            m_textMode.setText(m_szExperttype);
            if ("无优惠".equals(m_szExperttype)) {
                m_szExperttype = "";
                m_textMode.setText("无优惠");
            }
            // The parent's SelectType still runs after this update.
            super.SelectType(szType, szDepartment, szPlace, szProvince, szCity, szDistrinct);
        }
    }

    class OrderModeDismissListener implements PopupWindow.OnDismissListener {

        @Override
        public void onDismiss() {
        }
    }

    private MyApplication m_application;
    private OnlineTrainingDetailsEntity m_entityDetail;
    private ImageView m_imageHeader;
    private TextView m_textServer;
    private TextView m_textType;
    private TextView m_textPrice;
    private LinearLayout m_layoutOrder;
    private CheckBox m_Check;
    private TextView m_textCheck;
    private RelativeLayout m_layoutOrg;
    private TextView m_textOrg;
    private NumberAddSubView m_viewAddSub;
    /**
     * Quantity starts at 1, matching the single-unit price that setData shows first.
     */
    private int m_Value = 1;

    private TextView m_textSendCode;
    private EditText m_textPhone;
    private EditText m_textCode;
    private TextView m_textMoney;
    private SmsObserver m_receiver;
    private RelativeLayout m_layoutMode;
    private TextView m_textMode;
    /**
     * Shared between the send thread, the watcher thread and the UI-thread callback that reads its
     * result.
     */
    private FutureTask<Object> m_futureTask;
    private EditText m_textContent;
    private final String SERVICE_URL = "http://sms.example/SendMsg/SendMsgWebService.asmx";
    private final String SERVICE_NS = "http://tempuri.org/";
    private final String SEND_CODE = "Send";
    private Uri SMS_INBOX = Uri.parse("content://sms/");

    /**
     * Written on the UI thread in OnSendCode and read by CallSendCode on the worker thread.
     */
    private String m_szMobile = "";
    /**
     * Empty until a code is sent; the order button compares the typed code against this value.
     */
    private String m_szCode = "";
    private String m_szMobileTemp = "";
    /**
     * Starts as the no-discount label and is sent unchanged in PostOrder unless a pick in the
     * popup replaces it.
     */
    private String m_szExperttype = "无优惠";
}
