/*
 * Stand-in for the Ping++ payment SDK's payment screen (a billing service, not served here). No payment is
 * made: a charge it can read is answered unpaid ("cancel") unless a test's own call to answerNext set the
 * next answer; a charge it cannot read is answered "fail". The extras are the SDK's: pay_result, error_msg,
 * extra_msg, with RESULT_OK.
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends Activity {

    static final String EXTRA_CHARGE = "com.pingplusplus.android.PaymentActivity.CHARGE";

    private static String s_szNextResult;

    /** 仅供测试: 下一次支付的结果("success"/"fail"/"cancel"/"invalid") */
    public static void answerNext(String szPayResult) {
        s_szNextResult = szPayResult;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String szCharge = getIntent().getStringExtra(EXTRA_CHARGE);
        PingppLog.d("charge: " + szCharge);
        String szResult;
        String szError = "";
        try {
            JSONObject charge = new JSONObject(szCharge == null ? "" : szCharge);
            if (charge.optString("id").isEmpty() || charge.optString("channel").isEmpty()) {
                throw new JSONException("no id or channel");
            }
            szResult = s_szNextResult == null ? "cancel" : s_szNextResult;
            if ("cancel".equals(szResult)) {
                szError = "user_cancelled";
            }
        } catch (JSONException e) {
            szResult = "fail";
            szError = "invalid_charge";
        }
        s_szNextResult = null;
        Intent data = new Intent();
        data.putExtra("pay_result", szResult);
        data.putExtra("error_msg", szError);
        data.putExtra("extra_msg", "");
        setResult(RESULT_OK, data);
        finish();
    }
}
