/*
 * Robolectric tests drive the service order screen against the stub server that Host.start
 * returns, logged in as zhangsan before each test. open builds the screen from a ServerListEntity
 * and a picture URL. The tests then click views, wait for background work with Host.waitFor, and
 * check toasts, alerts, the stub's recorded messages and orders, and the activity started next.
 * receiveCode runs the whole verification path: request a code, wait for the stub to log the
 * message, deliver that text to SmsInbox, and wait for the screen to fill in the four digits. An
 * order is only accepted after a matching code has been received and the agreement box has been
 * ticked.
 */
package cn.evvomex.activity.homePage.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import cn.evvomex.R;
import cn.evvomex.activity.mine.gold.MyOrderListActivity;
import cn.evvomex.host.Host;
import cn.evvomex.host.SmsInbox;
import cn.evvomex.model.ServerListEntity;
import cn.evvomex.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServerOrderDetailActivityTest {

    /**
     * The stub that Host.start returns. Its orders.sms and orders.orders lists record what the
     * screen sent, so the tests compare sizes and entries before and after an action.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        Host.login("zhangsan", "123456");
    }

    private static ServerOrderDetailActivity open(String uid) {
        // The screen reads this entity from the "item" extra, and setup() takes the activity
        // through create, start and resume so its views exist. The uid picks the product: "S1" is
        // ordered normally, and "S9" is answered by the server as missing.
        ServerListEntity item = new ServerListEntity();
        item.m_szUid = uid;
        item.m_szName = "商标注册代理";
        // The price of 100 is shown as "100金币" at first. Each add click raises the quantity by
        // one, so two clicks give 3 × 100 = 300.
        item.m_szPrice = 100;
        item.m_lIscyq = 1;
        item.m_szAgencyname = "合肥创业服务中心";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServerOrderDetailActivity.class)
                .putExtra("item", item).putExtra("pic", "http://web-server.example/pic/S1.png");
        return Robolectric.buildActivity(ServerOrderDetailActivity.class, intent).setup().get();
    }

    static Intent started() {
        // getNextStartedActivity removes the intent it returns, so a second call yields the
        // activity started after it.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The message of the alert shown last (progress dialogs left out). */
    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so it is excluded; otherwise a wait dialog would
        // read as an alert. With no dialog the result is "", which lets waitFor compare strings
        // without null checks.
        return dialog == null || dialog instanceof ProgressDialog ? "" : shadowOf(dialog).getMessage().toString();
    }

    private static String text(ServerOrderDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Sends the code to the phone shown; the phone receives it and the screen fills it in. */
    private String receiveCode(ServerOrderDetailActivity activity) {
        ShadowPausedAsyncTask.overrideExecutor(Host.ownThreads());
        // The size before the click is the index where this click's message lands, so get(sent)
        // reads the new message even after earlier sends.
        int sent = server.orders.sms.size();
        activity.findViewById(R.id.text_get_code).performClick();
        Host.waitFor(() -> server.orders.sms.size() > sent);
        // The exact text the stub recorded arrives as an incoming message from "10690000". The
        // wait that follows ends once edit_code holds four characters, the length of the \d{4}
        // code in that text.
        SmsInbox.receive("10690000", server.orders.sms.get(sent).get("content"));
        Host.waitFor(() -> text(activity, R.id.edit_code).length() == 4);
        return text(activity, R.id.edit_code);
    }

    @Test
    public void theCodeGoesOutOverSoapCountsDownAndComesBackFromTheSms() {
        // the 60 s countdown runs on its own thread, not on the shared serial executor
        ShadowPausedAsyncTask.overrideExecutor(Host.ownThreads());
        ServerOrderDetailActivity activity = open("S1");
        EditText phone = activity.findViewById(R.id.edit_phonel);
        assertEquals("13800000001", phone.getText().toString());
        // A seven-digit number is refused on the spot with a toast, so the assert after the click
        // needs no wait.
        phone.setText("1380000");
        activity.findViewById(R.id.text_get_code).performClick();
        assertEquals("请填写正确的手机号", ShadowToast.getTextOfLatestToast());

        phone.setText("13900000009");
        activity.findViewById(R.id.text_get_code).performClick();
        // The button text changing to "重新获取(" shows that the countdown started, which happens once
        // the send has gone out.
        Host.waitFor(() -> text(activity, R.id.text_get_code).startsWith("重新获取("));
        assertEquals("验证码已发送至您的手机，请注意查收", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.orders.sms.size());
        Map<String, String> sms = server.orders.sms.get(0);
        assertEquals("13900000009", sms.get("phone"));
        // The sender is the logged-in user's id, 101.
        assertEquals("101", sms.get("senduserid"));
        assertTrue(sms.get("content"), sms.get("content").matches("验证码：\\d{4}【安徽省创业服务云平台】"));

        SmsInbox.receive("10690000", sms.get("content"));
        Host.waitFor(() -> text(activity, R.id.edit_code).length() == 4);
        // The code the screen filled in must occur inside the message that was sent, so it came
        // from the SMS and not from elsewhere.
        assertTrue(sms.get("content").contains(text(activity, R.id.edit_code)));
        // the helper thread that waited for the reply ends
        Host.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getEnclosingClass() == ServerOrderDetailActivity.class));
        // once the screen is left, it no longer watches the SMS inbox
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
        assertTrue(shadowOf(activity.getContentResolver()).getContentObservers(Uri.parse("content://sms/")).isEmpty());
    }

    @Test
    public void aFailedSendIsToldAndTheCodeCanBeAskedForAgain() {
        // the SMS service fails: its address answers with no SOAP reply
        server.route("SendMsgWebService.asmx", request -> null);
        ServerOrderDetailActivity activity = open("S1");
        activity.findViewById(R.id.text_get_code).performClick();
        Host.waitFor(() -> "发送失败".equals(ShadowToast.getTextOfLatestToast()));
        // The code button is clickable again after the failure, so the user can ask for a new code
        // without waiting out a countdown.
        assertTrue(activity.findViewById(R.id.text_get_code).isClickable());
    }

    @Test
    public void anOrderCarriesQuantityAndModeAndGoesOnToPayment() {
        ServerOrderDetailActivity activity = open("S1");
        assertEquals("100金币", text(activity, R.id.text_money));
        activity.findViewById(R.id.btn_add).performClick();
        activity.findViewById(R.id.btn_add).performClick();
        // Once the quantity changes, the total is recomputed as a floating value: 3 × 100 shows as
        // "300.0金币" rather than "300金币".
        assertEquals("300.0金币", text(activity, R.id.text_money));

        activity.findViewById(R.id.layout_mode).performClick();
        ListView modes = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Position 1 in the pay mode popup is "创业金币", which the text_mode label then shows and the
        // order records as its mode.
        modes.performItemClick(null, 1, 1);
        assertEquals("创业金币", text(activity, R.id.text_mode));

        receiveCode(activity);
        ((CheckBox) activity.findViewById(R.id.check)).setChecked(true);
        ((EditText) activity.findViewById(R.id.text_content)).setText("请尽快办理");
        activity.findViewById(R.id.layout_order).performClick();
        Host.waitFor(activity::isFinishing);
        Intent pay = started();
        assertEquals(ServerPayTypeActivity.class.getName(), pay.getComponent().getClassName());
        // The payment screen receives the total as "300", the integer form, while the label shows
        // "300.0".
        assertEquals("300", pay.getStringExtra("money"));
        ServerListEntity item = pay.getParcelableExtra("item");
        // The newest stored order is the one just placed. Its orderno must be the one handed on in
        // the item's m_szOrderNo.
        Map<String, String> order = server.orders.orders.get(server.orders.orders.size() - 1);
        assertEquals(order.get("orderno"), item.m_szOrderNo);
        assertEquals("商标注册代理", item.m_szProductName);
        // The product id, count, amount, mode, message and status are joined into one string so
        // that a single assert checks the whole stored order.
        assertEquals("S1 3 300 创业金币 请尽快办理 unpaid", order.get("productid") + " " + order.get("count") + " "
                + order.get("amount") + " " + order.get("mode") + " " + order.get("message") + " " + order.get("status"));

        // the same service again: the unpaid order is shown and leads to the order list
        ServerOrderDetailActivity again = open("S1");
        receiveCode(again);
        ((CheckBox) again.findViewById(R.id.check)).setChecked(true);
        again.findViewById(R.id.layout_order).performClick();
        Host.waitFor(() -> "您有该商品的订单尚未支付，请先支付".equals(alert()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Host.idle runs the work posted by the positive button, so the start of the order list is
        // recorded before it is read.
        Host.idle();
        assertEquals(MyOrderListActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void anOrderIsRefusedUnticked_tooLong_orByTheServer() {
        ServerOrderDetailActivity activity = open("S9");
        // The order count before any attempt. The last assert requires that no refused attempt
        // added an order.
        int orders = server.orders.orders.size();
        // without the code sent to the phone, or with a wrong one
        activity.findViewById(R.id.layout_order).performClick();
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
        String code = receiveCode(activity);
        ((EditText) activity.findViewById(R.id.edit_code)).setText(code + "1");
        activity.findViewById(R.id.layout_order).performClick();
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.edit_code)).setText(code);
        activity.findViewById(R.id.layout_order).performClick();
        assertEquals("认真阅读并勾选《安徽省创业金币服务交易协议》！", ShadowToast.getTextOfLatestToast());
        ((CheckBox) activity.findViewById(R.id.check)).setChecked(true);
        ((EditText) activity.findViewById(R.id.text_content)).setText(new String(new char[201]).replace('\0', '字'));
        activity.findViewById(R.id.layout_order).performClick();
        assertEquals("给卖家留言信息不能超过200字", ShadowToast.getTextOfLatestToast());
        // The over-long message is refused locally with a toast, so no server alert appears.
        assertEquals("", alert());

        ((EditText) activity.findViewById(R.id.text_content)).setText("");
        activity.findViewById(R.id.layout_order).performClick();
        // With an empty message every local check passes, and the server itself refuses S9 with
        // the "not found or withdrawn" alert.
        Host.waitFor(() -> "该商品不存在或已下架".equals(alert()));
        assertEquals(orders, server.orders.orders.size());
    }
}
