/*
 * Tests the red packet payment screen for a group. open builds it for 50 split into 5 packets in
 * group 9001 and waits until the server's balance of 200.00 is shown. The Paid receiver from the
 * training payment test is registered on the default EventBus in setUp and unregistered in
 * tearDown, so each test sees the amount the screen posts on success. One test pays from the
 * balance through the pay password dialog, checked first by the app and then by the server. The
 * other pays through a channel charge, whose outcome the payment activity answers.
 */
package cn.evvomex.activity.contacts.redbag;

import static cn.evvomex.activity.homePage.training.MyOnlineTrainingPayTypeActivityTest.payPassword;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.pingplusplus.android.PaymentActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import cn.evvomex.R;
import cn.evvomex.activity.homePage.training.MyOnlineTrainingPayTypeActivityTest.Paid;
import cn.evvomex.host.Host;
import cn.evvomex.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PayTypeActivityTest {

    private StubServer server;
    /**
     * Its m_szMoney stays null until a payment succeeds and the event arrives.
     */
    private final Paid paid = new Paid();

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        Host.login("zhangsan", "123456");
        EventBus.getDefault().register(paid);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(paid);
    }

    private static PayTypeActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayTypeActivity.class)
                .putExtra("money", "50").putExtra("remark", "恭喜发财").putExtra("nickname", "创业群")
                .putExtra("count", 5).putExtra("isgroup", true).putExtra("groupid", 9001L);
        PayTypeActivity activity = Robolectric.buildActivity(PayTypeActivity.class, intent).setup().get();
        // The balance is fetched from the server after creation, so open waits for it before
        // checking the amount label.
        Host.waitFor(() -> "200.00".equals(((TextView) activity.findViewById(R.id.text_balance)).getText().toString()));
        assertEquals("￥50", ((TextView) activity.findViewById(R.id.text_money)).getText().toString());
        return activity;
    }

    @Test
    public void theBalancePaysTheRedPacketWithThePayPasswordOnly() {
        PayTypeActivity activity = open();
        activity.findViewById(R.id.btn_pay).performClick();
        Dialog dialog = payPassword();
        // The same dialog takes each wrong entry, and each is refused locally with the same toast.
        for (String wrong : new String[]{"000000", "123456"}) { // the login password pays nothing either
            ((EditText) dialog.findViewById(R.id.edit_content)).setText(wrong);
            dialog.findViewById(R.id.button_confirm).performClick();
            assertEquals("密码错误，请重新输入", ShadowToast.getTextOfLatestToast());
        }
        // Cancelling must make the pay button clickable again, or the user could not retry.
        dialog.cancel();
        Host.idle();
        assertTrue(activity.findViewById(R.id.btn_pay).isClickable());

        // the server checks the entry too: a pay password changed since the login is refused there
        server.users.byId(101).put("paypassword", "777777");
        // The app still accepts 666666 locally, but the server now holds 777777. The order fails
        // and the balance stays 200.00.
        activity.findViewById(R.id.btn_pay).performClick();
        dialog = payPassword();
        ((EditText) dialog.findViewById(R.id.edit_content)).setText("666666");
        dialog.findViewById(R.id.button_confirm).performClick();
        Host.waitFor(() -> "支付失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("200.00", server.users.byId(101).get("money"));
        // A refused payment must also leave the button usable, which opening and cancelling the
        // dialog confirms.
        activity.findViewById(R.id.btn_pay).performClick();
        payPassword().cancel();
        Host.idle();
        assertTrue(activity.findViewById(R.id.btn_pay).isClickable());

        // With the server's pay password matching again, the payment goes through: the screen
        // finishes, posts 50, and the balance drops from 200.00 to 150.00.
        server.users.byId(101).put("paypassword", "666666");
        activity.findViewById(R.id.btn_pay).performClick();
        dialog = payPassword();
        ((EditText) dialog.findViewById(R.id.edit_content)).setText("666666");
        dialog.findViewById(R.id.button_confirm).performClick();
        Host.waitFor(activity::isFinishing);
        assertEquals("50", paid.m_szMoney);
        assertEquals("150.00", server.users.byId(101).get("money"));
        Map<String, String> redbag = server.orders.redbags.get(0);
        // The order keeps the amount in hundredths, so 50 becomes 5000. The count, group id and
        // remark pass through unchanged.
        assertEquals("5000 5 9001 恭喜发财", redbag.get("amount") + " " + redbag.get("count") + " " + redbag.get("groupid") + " " + redbag.get("remark"));
    }

    @Test
    public void aChannelPaymentComesBackUnpaidOrPaidAsThePaymentServiceAnswers() throws Exception {
        PayTypeActivity activity = open();
        // layout_alipay picks the channel. The charge the server creates carries channel alipay
        // and amount 5000 for the 50.
        activity.findViewById(R.id.layout_alipay).performClick();
        activity.findViewById(R.id.btn_pay).performClick();
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals("alipay 5000", server.orders.charges.get(0).get("channel") + " " + server.orders.charges.get(0).get("amount"));
        // Runs the started payment activity and feeds its result back. With no queued answer it
        // comes back unpaid, which shows a cancel dialog and posts nothing.
        Host.runStartedForResult(activity);
        Host.idle();
        assertEquals("取消支付", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(activity.findViewById(R.id.btn_pay).isClickable());
        assertEquals(null, paid.m_szMoney);

        // answerNext queues success for the next payment run, so the second attempt pays.
        PaymentActivity.answerNext("success");
        activity.findViewById(R.id.btn_pay).performClick();
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Host.runStartedForResult(activity);
        assertEquals("50", paid.m_szMoney);
        assertTrue(activity.isFinishing());
        // Each attempt creates its own charge, so the two charge ids differ.
        assertFalse(server.orders.charges.get(0).get("id").equals(server.orders.charges.get(1).get("id")));
    }
}
