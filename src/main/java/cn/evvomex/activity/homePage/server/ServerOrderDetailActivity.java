/*
 * Order confirmation screen for one service item passed in the launching intent. It shows the
 * item, lets the user set a quantity and a discount mode, verifies the phone with an SMS code, and
 * submits the order. OnSendCode generates the code locally, keeps it in m_szCode and sends it
 * through a SOAP web service on a background thread. The order button only calls PostOrder when
 * the typed code matches m_szCode and the agreement box is checked. A content observer on the SMS
 * provider copies the code from a matching recent message into the code field. The discount popup
 * in the same package reads and writes the discount type through the static accessors at the end.
 */
package cn.evvomex.activity.homePage.server;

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
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.activity.mine.gold.MyOrderListActivity;
import cn.evvomex.activity.mine.gold.RuleActivity;
import cn.evvomex.common.base.BaseActivity;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.listener.ResultStringCallBack;
import cn.evvomex.model.ServerListEntity;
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

public class ServerOrderDetailActivity extends BaseActivity{
    private RelativeLayout m_layoutOrg,m_layoutMode;
    private TextView m_textOrg,m_textServer,m_textType,m_textPrice,m_textCheck,
            m_textMoney,m_textSendCode,m_textMode;
    private EditText m_textContent,m_textPhone,m_textCode;
    private LinearLayout m_layoutOrder;
    private CheckBox m_Check;
    private NumberAddSubView m_viewAddSub;
    private ImageView m_imageHeader;
    private SmsObserver m_receiver;

    private MyApplication m_application;
    private ServerListEntity m_entityDetail;

    private FutureTask<Object> m_futureTask;
    /**
     * SOAP endpoint, namespace and operation name that CallSendCode combines; the SOAP action
     * becomes SERVICE_NS + SEND_CODE.
     */
    private final String SERVICE_URL = "http://sms.example/SendMsg/SendMsgWebService.asmx";
    private final String SERVICE_NS = "http://tempuri.org/";
    private final String SEND_CODE = "Send";
    /**
     * The whole SMS provider URI serves two purposes: the observer registration, with descendants
     * included, and the query in getSmsFromPhone.
     */
    private Uri SMS_INBOX = Uri.parse("content://sms/");

    /**
     * m_szCode stays empty until a code is sent. The order button checks it with
     * StringUtils.isEmpty, so no order can be posted before a code request.
     */
    private String m_szMobile = "",m_szCode="";
    private String m_szMobileTemp = "";
    private String m_szPic = "";
    /**
     * Discount type sent with the order. It starts as the no-discount label and the discount popup
     * can replace it.
     */
    private String m_szExperttype = "无优惠";
    /**
     * Quantity from the add/sub view. It starts at 1 and is used both for the displayed total and
     * for the order request.
     */
    private int m_Value=1;

    @Override
    public int getMainLayout() {
        return R.layout.activity_server_order;
    }

    @Override
    protected void initVariables() {
        m_application= (MyApplication)getApplication();
        // The item extra must be present, since it is dereferenced right away. An item with no
        // space picture falls back to the separate "pic" extra.
        m_entityDetail=getIntent().getParcelableExtra("item");
        m_szPic=getIntent().getStringExtra("pic");
        if (m_entityDetail.m_szSpacePic==null||m_entityDetail.m_szSpacePic.equals("")){
            m_entityDetail.m_szSpacePic=m_szPic;
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {

        setTitle("订购详情");

        m_layoutOrg=getViewById(R.id.layout_org);
        m_textOrg=getViewById(R.id.text_org);
        m_imageHeader=getViewById(R.id.image);
        m_textServer=getViewById(R.id.text_server);
        m_textType=getViewById(R.id.text_type);
        m_textPrice=getViewById(R.id.text_price);
        m_layoutMode = getViewById(R.id.layout_mode);
        m_textMode = getViewById(R.id.text_mode);

        m_textContent=getViewById(R.id.text_content);
        m_textPhone=getViewById(R.id.edit_phonel);
        m_textCode=getViewById(R.id.edit_code);
        m_textSendCode=getViewById(R.id.text_get_code);

        m_textMoney=getViewById(R.id.text_money);
        m_layoutOrder=getViewById(R.id.layout_order);
        m_viewAddSub=(NumberAddSubView)findViewById(R.id.nb_addsub_view);
        m_textCheck=(TextView)findViewById(R.id.text_check);
        m_Check=(CheckBox) findViewById(R.id.check);

        //创业金币服务交易协议
        SpannableString spanableInfo = new SpannableString("同意《安徽省创业金币服务交易协议》");
        spanableInfo.setSpan(new Clickable(clickListener), 2, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 2表示起始下标，17表示终止下标start，end分别代表的是“开始”、“结束”两个位置
        m_textCheck.setText(spanableInfo);
        m_textCheck.setMovementMethod(LinkMovementMethod.getInstance());

        // The phone field is prefilled with the logged-in user's mobile, and OnSendCode sends the
        // code to that number.
        m_textPhone.setText(m_application.GetLocalUserInfo().m_szMobile);

        setData();

        m_viewAddSub.setOnButtonClickListenter(new NumberAddSubView.OnButtonClickListenter() {
            @Override
            public void onButtonAddClick(View view, int value) {
                m_Value=value;
                // Total = unit price × quantity, shown as coins when m_lIscyq is 1 and as yuan
                // otherwise. For example, price 50 and value 3 give (float)150.0, so the label
                // reads "150.0金币". This differs from the whole-number coin text that setData
                // writes.
                m_textMoney.setText(m_entityDetail.m_lIscyq==1 ? (float)(Double.valueOf(m_entityDetail.m_szPrice)*value)+"金币" : "￥"+(float)(m_entityDetail.m_szPrice*value));
            }

            @Override
            public void onButtonSubClick(View view, int value) {
                m_Value=value;
                // Same total formula as for the add button, because either button can be the last
                // one pressed.
                m_textMoney.setText(m_entityDetail.m_lIscyq==1 ? (float)(Double.valueOf(m_entityDetail.m_szPrice)*value)+"金币" : "￥"+(float)(m_entityDetail.m_szPrice*value));
            }
        });

        m_layoutOrg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(ServerOrderDetailActivity.this, ServerSpaceActivity.class);
                intent.putExtra("uid",m_entityDetail.m_szAgencyid);
                jumpActivity(intent);
            }
        });

        m_layoutMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on each click and given the current discount type. The
                // clicked view's width is passed as the scale, and no item listener is set, so
                // choices arrive through the SelectType override.
                OrderModePopupWindow popup = new OrderModePopupWindow(ServerOrderDetailActivity.this,
                        ServerOrderDetailActivity.this, v, v.getWidth(), null, m_szExperttype);
                popup.setOnDismissListener(new OrderModeDismissListener(ServerOrderDetailActivity.this));
                popup.showAsDropDown(v);
            }
        });

        m_layoutOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: the message must be at most 200 characters, the typed code
                // must equal the generated one, and the agreement box must be checked. Only the
                // first failing check shows its toast.
                if (m_textContent.getText().toString().trim().length()>200){
                    toast("给卖家留言信息不能超过200字");
                }else if (StringUtils.isEmpty(m_szCode)||!m_szCode.equals(m_textCode.getText().toString().trim())){
                    toast("请输入正确的验证码");
                }else if (m_Check.isChecked()){
                    PostOrder();
                }else{
                    toast("认真阅读并勾选《安徽省创业金币服务交易协议》！");
                }
            }
        });

        m_textSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The code request is skipped when there is no network, which leaves the send
                // button clickable.
                if (!CMTool.CheckNetwork(ServerOrderDetailActivity.this))
                {
                    toast("当前网络不可用，请检查网络设置");
                }else {
                    OnSendCode(SEND_CODE);
                }
            }
        });

        //注册相应的观察者
        m_receiver = new SmsObserver(this, smsHandler);
        // Registered here and removed in onDestroy, so the observer does not outlive the activity.
        getContentResolver().registerContentObserver(SMS_INBOX, true,
                m_receiver);
    }

    @Override
    protected void loadData() {
        // No data is fetched at this point; the screen goes straight to its loaded state from the
        // intent data.
        updateSuccessView();
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(m_receiver);
        super.onDestroy();
    }

    private void setData(){
        m_textServer.setText(m_entityDetail.m_szName);
        ImageLoaderUtil.defaultImage(m_imageHeader,m_entityDetail.m_szSpacePic, R.mipmap.image_header);
        m_textType.setText("代理服务");

        // Coin prices are cut to a whole number with a long cast, so 12.9 shows as "12金币". Cash
        // prices keep the double's own text, such as "￥12.9".
        if (m_entityDetail.m_lIscyq==1){
            m_textPrice.setText(String.valueOf((long)m_entityDetail.m_szPrice)+"金币");
            m_textMoney.setText(String.valueOf((long)m_entityDetail.m_szPrice)+"金币");
        }else{
            m_textPrice.setText("￥"+String.valueOf(m_entityDetail.m_szPrice));
            m_textMoney.setText("￥"+String.valueOf(m_entityDetail.m_szPrice));
        }

        if (m_entityDetail.m_szAgencyname==null||m_entityDetail.m_szAgencyname.equals("")){
            m_textOrg.setText("暂无服务商");
        }else{
            m_textOrg.setText(m_entityDetail.m_szAgencyname);
        }
    }

    public void PostOrder(){
        // The progress dialog is shown before the request, and both onSuccess and onFailure
        // dismiss it.
        if (m_entityDetail!=null){
            String szName = "";
            if(StringUtils.isEmpty(m_application.GetLocalUserInfo().m_szRealName)){
                szName = m_application.GetLocalUserInfo().m_szNickName;
            }else{
                szName = m_application.GetLocalUserInfo().m_szRealName;
            }
            CMTool.progressDialogShow(this,"请稍候...",false);
            // The order carries the session, platform, item uid, trimmed buyer message, a fixed
            // service category, the chosen discount type and the quantity.
            Call<Object> call = UtilHttpRequest.getIServerResources().FetchFCHOrder("YOUR_APP_KEY",
                    m_application.m_szSessionId,"Android",m_entityDetail.m_szUid,m_textContent.getText()
                            .toString().trim(),"FwService",m_szExperttype,m_Value);
            UtilModel.FetchMap(this, call, new ResultStringCallBack() {

                @Override
                public void onSuccess(Map<String, String> map) {
                    CMTool.progressDialogDismiss();
                    if (map!=null){
                        String result=map.get("Status");
                        String orderNo=map.get("OrderNumber");
                        String orderId=map.get("OrderId");
                        String Info=map.get("Info");

                        // Status "1" means the order was created, "2" offers a jump to the order
                        // list through "去支付", and "0" or any other value only shows Info in a
                        // dialog.
                        if (result.equals("1")){
                            toast("提交成功");
                            // A free item needs no payment, so the screen just closes. A priced
                            // item also closes this screen and opens the payment-type screen.
                            if (m_entityDetail.m_szPrice==0.0d){
                                finish();
                            }else{
                                finish();
                                Intent intent=new Intent(ServerOrderDetailActivity.this, ServerPayTypeActivity.class);
                                // The order number and id returned by the server, plus the display
                                // fields, are copied onto the item before it is passed to the
                                // payment screen.
                                m_entityDetail.m_szOrderNo=orderNo;
                                m_entityDetail.m_szOrderId=orderId;
                                m_entityDetail.m_szProductName=m_entityDetail.m_szName;
                                m_entityDetail.m_szAgencyBaseName=m_entityDetail.m_szAgencyname;
                                m_entityDetail.m_szProductPic=m_entityDetail.m_szSpacePic;
                                // The amount is truncated to an int: price 19.9 × quantity 3 =
                                // 59.7, which is passed as "59".
                                intent.putExtra("money", ""+ Double.valueOf(m_entityDetail.m_szPrice * m_Value).intValue());
                                intent.putExtra("item",m_entityDetail);
                                intent.putExtra("isMyserverOrder", false);
                                jumpActivity(intent);
                            }
                        }else if (result.equals("2")){
                            AlertDialog.Builder builder = new AlertDialog.Builder(ServerOrderDetailActivity.this,
                                    AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                            builder.setTitle("提示：");
                            builder.setMessage(Info);
                            builder.setPositiveButton("去支付", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent=new Intent(ServerOrderDetailActivity.this, MyOrderListActivity.class);
                                    jumpActivity(intent);
                                }
                            });
                            builder.setNegativeButton("取消", null);
                            builder.create();
                            builder.show();
                        }else if (result.equals("0")){
                            AlertDialog.Builder builder = new AlertDialog.Builder(ServerOrderDetailActivity.this,
                                    AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                            builder.setTitle("提示：");
                            builder.setMessage(Info);
                            builder.setNegativeButton("确定",null);
                            builder.create();
                            builder.show();
                        }else{
                            AlertDialog.Builder builder = new AlertDialog.Builder(ServerOrderDetailActivity.this,
                                    AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                            builder.setTitle("提示：");
                            builder.setMessage(Info);
                            builder.setNegativeButton("确定",null);
                            builder.create();
                            builder.show();
                        }
                    }
                }

                @Override
                public void onFailure(String string) {
                    CMTool.progressDialogDismiss();
                }
                });
        }
    }

    /** 以下代码均是 ======验证码====== */
    /** 发送验证码 */
    private void OnSendCode( String szSendCode) {
        // The number is read when the request starts and is then used by CallSendCode as the
        // recipient.
        m_szMobile = m_textPhone.getText().toString().trim();
        if (!CMTool.getIsMobile(m_szMobile)) {

            toast("请填写正确的手机号");
            return;
        }

        m_szMobileTemp = m_szMobile;
        // 生成4位验证码
        m_szCode = String.format("%04d", new SecureRandom().nextInt(10000));

        /** 异步发送 */
        m_futureTask = new FutureTask<Object>(new CallSendCode(szSendCode));
        // The SOAP call runs on its own thread because it does network I/O, which must stay off
        // the UI thread.
        Thread myThread = new Thread(m_futureTask);
        myThread.start();
        // The button stays disabled until the send fails or the 60-second countdown in
        // UpdateUITask ends.
        m_textSendCode.setClickable(false);

        new Thread() {
            public void run() {
                // A second background thread waits until the task completes, and the result is
                // then handled on the UI thread, where views may be touched.
                while (!m_futureTask.isDone()) {
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            String szRes = (String) m_futureTask.get();
                            boolean bSent = false;
                            // The send counts as successful only if the reply contains "success".
                            // A null SOAP response makes CallSendCode return "0", which is treated
                            // as a failure.
                            bSent = szRes.contains("success");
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
            };
        }.start();


    }
    /**
     * Builds the JSON message for the SMS web service, wraps it in a SOAP 1.2 envelope in .NET
     * mode and calls the operation named by m_szSendCode. It returns the first property of the
     * response body as a string.
     */
    private class CallSendCode implements Callable<Object> {
        String m_szSendCode = "";

        public CallSendCode( String szSendCode) {
            m_szSendCode = szSendCode;
        }

        @Override
        public Object call() throws Exception {
            final HttpTransportSE ht = new HttpTransportSE(SERVICE_URL);
            ht.debug = true;
            SoapObject soapObject = null;
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER12);
            // 拼接发送内容
            String jsonStr = "";
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("UserType", 0);
                // m_szMobile and m_szCode are read when call runs; OnSendCode sets both before it
                // starts the task.
                jsonObject.put("SendUserId", m_application.m_IMCImpl
                        .GetLocalUserID());
                jsonObject.put("SendTime", "");
                jsonObject.put("ReceivePhoneNumber", m_szMobile); //添加验证码的手机号
                jsonObject.put("PlatForm", "Android");
                // The SMS body includes the platform name. getSmsFromPhone looks for that same
                // text to recognise the incoming message.
                jsonObject.put("Content", "验证码："+m_szCode+"【安徽省创业服务云平台】");
                jsonStr = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            soapObject = new SoapObject(SERVICE_NS, m_szSendCode);
            soapObject.addProperty("jsonString", jsonStr);
            envelope.bodyOut = soapObject;
            envelope.dotNet = true;
            // The SOAP action is the namespace followed by the operation name, so with SEND_CODE
            // it is SERVICE_NS + "Send".
            ht.call(SERVICE_NS + m_szSendCode, envelope);

            String szResult;
            if (envelope.getResponse() != null) {
                SoapObject result = (SoapObject) envelope.bodyIn;
                szResult = result.getProperty(0).toString();
            } else {
                szResult = "0";
            }

            return szResult;
        }

    }

    private class UpdateUITask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(final String... params) {
            // The countdown publishes 60 down to 1, once a second, after each sleep. The label
            // therefore reads "重新获取(60)" after the first second and "重新获取(1)" just before
            // onPostExecute restores the button.
            for (int nCount = 60; nCount != 0; nCount--) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                publishProgress(String.valueOf(nCount));
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            m_textSendCode.setClickable(true);
            m_textSendCode.setText("获取验证码");
            m_textCode.invalidate();
            super.onPostExecute(result);
        }
        @Override
        protected void onProgressUpdate(String... values) {
            m_textSendCode.setText(String.format("重新获取(%s)", values[0]));
            // When the countdown reaches 9, the code field is also redrawn.
            if (values[0].equals("9")) {
                m_textCode.invalidate();
            }
            super.onProgressUpdate(values);
        }
    }

    /**
     * Each change under the SMS URI triggers a re-read of the newest recent message. The context
     * argument is not used.
     */
    class SmsObserver extends ContentObserver {
        public SmsObserver(Context context, Handler handler) {
            super(handler);
        }
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            getSmsFromPhone();
        }
    };

    /**
     * This handler is created when the activity is constructed on the main thread, so the
     * observer's onChange is delivered there.
     */
    public Handler smsHandler = new Handler() {
    };

    /**
     * 读取短信内容
     */
    public void getSmsFromPhone() {
        ContentResolver cr = getContentResolver();
        String[] projection = new String[] { "body" };
        // Only messages from the last 10 minutes are considered (10 × 60 × 1000 = 600000 ms). They
        // are sorted newest first.
        String where = "date >  "
                + (System.currentTimeMillis() - 10 * 60 * 1000);
        Cursor cur = cr.query(SMS_INBOX, projection, where, null, "date desc");
        if (null == cur)
            return;
        // Only the newest row is examined. Its text is used only if it contains the platform name
        // sent in the code SMS.
        if (cur.moveToNext()) {
            String body = cur.getString(cur.getColumnIndex("body"));
            if (body != null && body.contains("安徽省创业服务云平台")) {
                if (m_textCode != null) {
                    // The field receives whatever CMTool.getNum returns for the whole message
                    // body.
                    String sms = CMTool.getNum(body);
                    m_textCode.setText(sms);
                }
            }
        }
        cur.close();
    }

    View.OnClickListener clickListener =  new View.OnClickListener() {
        public void onClick(View v) {
            // Opens the agreement page, built from Cmd.HttpWebUrl, in RuleActivity when the span
            // in the agreement text is tapped.
            String szUrl = Cmd.HttpWebUrl+"RuleFile/VouchersDealRule.html";
            Intent intent=new Intent(ServerOrderDetailActivity.this, RuleActivity.class);
            intent.putExtra("url",szUrl );
            jumpActivity(intent);
        }
    };

    //协议
    class Clickable extends ClickableSpan {
        private final View.OnClickListener mListener;
        public Clickable(View.OnClickListener l) {
            mListener = l;
        }
        public void onClick(View v) {
            mListener.onClick(v);//重写点击事件
        }
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ServerOrderDetailActivity.this.getResources().getColor(R.color.blue));//实现颜色
        }
    }

    // 供同包的优惠方式弹窗读写选中的优惠类型及其显示控件
    static String getExpertType(ServerOrderDetailActivity activity) {
        return activity.m_szExperttype;
    }

    static void setExpertType(ServerOrderDetailActivity activity, String type) {
        activity.m_szExperttype = type;
    }

    static TextView getModeView(ServerOrderDetailActivity activity) {
        return activity.m_textMode;
    }

}
