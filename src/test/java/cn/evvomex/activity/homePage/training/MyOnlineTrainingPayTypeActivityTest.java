/*
 * Robolectric tests cover paying for a training order from the balance or through a payment
 * channel. open passes an entity with order number PX0001 and an amount of 3000, which the screen
 * shows as 30.0 gold. setUp logs in zhangsan and keeps the stub's first order map, which the stub
 * changes in place, so its status can be read after each action. Paid listens on EventBus and
 * keeps the message of type-10 events. payPassword finds the pay-password dialog and waits until
 * its balance has loaded.
 */
package cn.evvomex.activity.homePage.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.activity.login.LoginActvity;
import cn.evvomex.activity.mine.gold.MyPayPwdUpdateActivity;
import cn.evvomex.dialog.DialogPayPwd;
import cn.evvomex.host.Host;
import cn.evvomex.model.EventBaseModel;
import cn.evvomex.model.MyOnlineTrainingListEntity;
import cn.evvomex.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MyOnlineTrainingPayTypeActivityTest {

    /** Whoever waits for a payment (e.g. the order list) hears of it through EventBus. */
    public static class Paid {
        /**
         * Stays null until a type-10 event arrives. The payment test expects "30.0" here once
         * payment succeeds.
         */
        public String m_szMoney;

        @Subscribe
        public void onPaid(EventBaseModel event) {
            // Events of any other type are ignored, so only the type-10 message is kept.
            if (event.getType() == 10) {
                m_szMoney = event.getMsg();
            }
        }
    }

    private StubServer server;
    /**
     * The same map object the stub holds, so its status reflects the stub's updates, and a put
     * here changes what the stub sees.
     */
    private Map<String, String> order;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        Host.login("zhangsan", "123456");
        order = server.orders.orders.get(0);
    }

    /** The pay password dialog on show, once its balance has loaded (PayTypeActivityTest and DialogPayPwdTest use it too). */
    public static Dialog payPassword() {
        Dialog dialog = null;
        // Among the shown dialogs, the last DialogPayPwd is kept, so the most recent one wins.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            dialog = shown instanceof DialogPayPwd ? shown : dialog;
        }
        TextView remain = dialog.findViewById(R.id.text_remain_money);
        // An empty balance text means the balance request has not yet come back.
        Host.waitFor(() -> remain.length() > 0);
        return dialog;
    }

    private static MyOnlineTrainingPayTypeActivity open() {
        MyOnlineTrainingListEntity item = new MyOnlineTrainingListEntity();
        item.m_szOrderNo = "PX0001";
        // The amount is in hundredths: 3000 appears as "30.0金币" on screen, as "30.0" in the
        // dialog, and as 3000 in the recorded charge.
        item.m_dAmount = 3000;
        item.m_szProductName = "财务入门";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyOnlineTrainingPayTypeActivity.class).putExtra("item", item);
        return Robolectric.buildActivity(MyOnlineTrainingPayTypeActivity.class, intent).setup().get();
    }

    @Test
    public void theBalancePaysWithTheUsersOwnPayPasswordOnly() {
        Paid paid = new Paid();
        EventBus.getDefault().register(paid);
        MyOnlineTrainingPayTypeActivity activity = open();
        assertEquals("30.0金币", ((TextView) activity.findViewById(R.id.text_money)).getText().toString());
        assertEquals("500金币", ((TextView) activity.findViewById(R.id.text_balance)).getText().toString());
        activity.findViewById(R.id.btn_pay).performClick();
        Dialog dialog = payPassword();
        assertEquals("500.0", ((TextView) dialog.findViewById(R.id.text_remain_money)).getText().toString());
        assertEquals("30.0", ((TextView) dialog.findViewById(R.id.text_pay_money)).getText().toString());

        ((EditText) dialog.findViewById(R.id.edit_content)).setText("123456");
        // 123456 is the login password, not the pay password, so the payment is refused and the
        // dialog stays open.
        dialog.findViewById(R.id.button_confirm).performClick();
        assertEquals("密码错误，请重新输入", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.edit_content)).setText("666666");
        dialog.findViewById(R.id.button_confirm).performClick();
        Host.waitFor(activity::isFinishing);
        // Unregistering keeps this listener from receiving events in later tests.
        EventBus.getDefault().unregister(paid);
        assertEquals("支付成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("30.0", paid.m_szMoney);
        assertEquals("paid", order.get("status"));
        // The balance falls from 500 to 500 − 30 = 470 and the stub order becomes paid.
        assertEquals("470", server.users.byId(101).get("gold"));
    }

    @Test
    public void withoutAPayPasswordOrALoginItSendsTheUserToSetOneUp() {
        Host.login("wangwu", "111111");
        MyOnlineTrainingPayTypeActivity activity = open();
        activity.findViewById(R.id.btn_pay).performClick();
        // This user has no pay password, so pay opens the screen for setting one.
        assertEquals(MyPayPwdUpdateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ((MyApplication) activity.getApplication()).Logout();
        activity.findViewById(R.id.btn_pay).performClick();
        // After logout the same button leads to the login screen, and the order stays unpaid.
        assertEquals(LoginActvity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("unpaid", order.get("status"));
    }

    @Test
    public void aChannelPaymentGoesToThePaymentServiceAndComesBackUnpaid() throws Exception {
        MyOnlineTrainingPayTypeActivity activity = open();
        activity.findViewById(R.id.layout_wechat).performClick();
        activity.findViewById(R.id.btn_pay).performClick();
        // The pay button is disabled while the charge is being requested.
        assertTrue(!activity.findViewById(R.id.btn_pay).isClickable());
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The charge goes out on channel "wx" for the raw amount of 3000.
        assertEquals("wx 3000", server.orders.charges.get(0).get("channel") + " " + server.orders.charges.get(0).get("amount"));

        // The payment screen started for a result is run and its result delivered. The "取消支付"
        // alert, the re-enabled button and the still-unpaid order show the payment was treated as
        // cancelled.
        Host.runStartedForResult(activity);
        Host.idle();
        assertEquals("取消支付", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(activity.findViewById(R.id.btn_pay).isClickable());
        assertEquals("unpaid", order.get("status"));

        // an order paid meanwhile gets no charge: the failure shows and the button comes back
        order.put("status", "paid");
        activity.findViewById(R.id.btn_pay).performClick();
        // No charge is made for an already-paid order, and the wait ends on the failure toast.
        Host.waitFor(() -> "支付失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.findViewById(R.id.btn_pay).isClickable());
    }
}
