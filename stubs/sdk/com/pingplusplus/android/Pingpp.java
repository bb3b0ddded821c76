/*
 * Stand-in for the Ping++ payment SDK (com.pingplusplus.android, a billing service not served here).
 * createPayment opens the stand-in's PaymentActivity, which answers the caller's onActivityResult.
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;

public class Pingpp {

    public static final int REQUEST_CODE_PAYMENT = 241;

    /** 用服务端返回的 charge(JSON) 发起支付, 结果回到 onActivityResult(REQUEST_CODE_PAYMENT) */
    public static void createPayment(Activity activity, String charge) {
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_CHARGE, charge);
        activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }
}
