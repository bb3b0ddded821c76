/*
 * Covers ordering an online course. The screen is opened with a course entity, and a code is
 * requested for a phone number. The stub server records the outgoing message, and SmsInbox
 * delivers it back so the screen fills in the code by itself. Placing the order then either moves
 * on to payment or shows a dialog for an unpaid order, a bought course or an expired session, as
 * the stub answers. Other tests check input validation, a failed send, and that neither the send's
 * thread nor the message delivery outlives the screen.
 */
package cn.evvomex.activity.homePage.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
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

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.activity.mine.gold.MyOrderDetailActivity;
import cn.evvomex.host.Host;
import cn.evvomex.host.SmsInbox;
import cn.evvomex.model.OnlineTrainingDetailsEntity;
import cn.evvomex.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineTrainingOrderActivityTest {

    /**
     * Returned by Host.start, so tests can read the messages and orders the stub recorded.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        Host.login("zhangsan", "123456");
    }

    /**
     * Builds a course with tuition 50 and m_lIscyq 0 and starts the screen with it as the "item"
     * extra. It then ticks the agreement checkbox, so later checks get past that box unless a test
     * unticks it.
     */
    private static OnlineTrainingOrderActivity open(String course) {
        OnlineTrainingDetailsEntity item = new OnlineTrainingDetailsEntity();
        item.m_szBaseId = course;
        item.m_szTitle = "创业基础";
        item.m_szTuition = "50";
        item.m_lIscyq = 0;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnlineTrainingOrderActivity.class).putExtra("item", item);
        OnlineTrainingOrderActivity activity = Robolectric.buildActivity(OnlineTrainingOrderActivity.class, intent).setup().get();
        ((CheckBox) activity.findViewById(R.id.check)).setChecked(true);
        return activity;
    }

    private static String text(OnlineTrainingOrderActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Sends the code to a phone; the phone receives it and the screen fills it in. */
    private String receiveCode(OnlineTrainingOrderActivity activity) {
        // Routes the screen's AsyncTask work to the executor that Host.ownThreads returns.
        ShadowPausedAsyncTask.overrideExecutor(Host.ownThreads());
        // The message count before the click marks where the new message will land, so index sent
        // picks the message this call caused even after earlier sends.
        int sent = server.orders.sms.size();
        ((EditText) activity.findViewById(R.id.edit_phonel)).setText("13800000001");
        activity.findViewById(R.id.text_get_code).performClick();
        Host.waitFor(() -> server.orders.sms.size() > sent);
        // The recorded content is delivered as an incoming text from 10690000. The wait ends once
        // the screen has written a four-character code.
        SmsInbox.receive("10690000", server.orders.sms.get(sent).get("content"));
        Host.waitFor(() -> text(activity, R.id.edit_code).length() == 4);
        return text(activity, R.id.edit_code);
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Waits for the newest AlertDialog whose message equals the given text. ProgressDialogs are
     * skipped because they extend AlertDialog and can be the newest dialog while a request runs.
     */
    private static AlertDialog alert(String message) {
        Host.waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return !(dialog instanceof ProgressDialog) && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theCodeGoesOutOverSoapAndComesBackFromTheSms() {
        ShadowPausedAsyncTask.overrideExecutor(Host.ownThreads());
        OnlineTrainingOrderActivity activity = open("C1");
        ((EditText) activity.findViewById(R.id.edit_phonel)).setText("2380000000");
        activity.findViewById(R.id.text_get_code).performClick();
        // A number such as 2380000000 is refused with a toast before anything is sent, so the stub
        // records no message for it.
        assertEquals("请填写正确的手机号", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.edit_phonel)).setText("13800000001");
        activity.findViewById(R.id.text_get_code).performClick();
        // The label change shows the send went through, and only then is the stub's message list
        // read.
        Host.waitFor(() -> text(activity, R.id.text_get_code).startsWith("重新获取("));
        assertEquals(1, server.orders.sms.size());
        String content = server.orders.sms.get(0).get("content");
        SmsInbox.receive("10690000", content);
        Host.waitFor(() -> text(activity, R.id.edit_code).length() == 4);
        // The code filled in must be the one that follows the prefix at the start of the sent
        // text.
        assertTrue(content.startsWith("验证码：" + text(activity, R.id.edit_code)));
    }

    @Test
    public void aFailedSendSaysSoAndNeitherTheSendsThreadNorTheSmsWatchOutliveTheScreen() {
        OnlineTrainingOrderActivity activity = open("C1");
        ((EditText) activity.findViewById(R.id.edit_phonel)).setText("13800000001");
        // Snapshots the live threads so that threads started by the click can be told apart later.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        List<Throwable> crashes = new CopyOnWriteArrayList<>(); // e.g. the send's thread touching the button
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on any thread are gathered instead of printed, so a crash off the main thread
        // fails the assertion below.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        System.setProperty("http.proxyPort", "1"); // the SMS service cannot be reached
        activity.findViewById(R.id.text_get_code).performClick();
        // The button becoming clickable again marks the failure path as handled.
        Host.waitFor(() -> activity.findViewById(R.id.text_get_code).isClickable());
        // Restores the proxy port to the stub server's port so later requests reach it again.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
        // the send's thread ends
        Host.waitFor(() -> Thread.getAllStackTraces().entrySet().stream().filter(e -> !before.contains(e.getKey()))
                .flatMap(e -> Arrays.stream(e.getValue())).noneMatch(f -> f.getMethodName().equals("run")
                        && f.getClassName().startsWith(OnlineTrainingOrderActivity.class.getName() + "$")));
        // The previous handler is put back before the assertion, so a failure here still leaves
        // the default handler as it was.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(Collections.emptyList(), crashes);
        // a text that comes after the screen is left does not reach it
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
        SmsInbox.receive("10690000", "验证码：1234【安徽省创业服务云平台】");
        // Idling lets any queued delivery run, so an empty code field shows the text was not
        // handled.
        Host.idle();
        assertEquals("", text(activity, R.id.edit_code));
    }

    @Test
    public void aNewCourseIsOrderedWithQuantityAndModeAndGoesOnToPayment() {
        OnlineTrainingOrderActivity activity = open("C1");
        // Tuition 50 at quantity 1 shows as ￥50.0, and one press of btn_add makes quantity 2 and
        // ￥100.0.
        assertEquals("￥50.0", text(activity, R.id.text_money));
        activity.findViewById(R.id.btn_add).performClick();
        assertEquals("￥100.0", text(activity, R.id.text_money));
        activity.findViewById(R.id.layout_mode).performClick();
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 1);
        assertEquals("创业金币", text(activity, R.id.text_mode));
        receiveCode(activity);
        activity.findViewById(R.id.layout_order).performClick();
        // The screen finishes once the order is accepted, and it leaves the payment screen as its
        // next started activity.
        Host.waitFor(activity::isFinishing);
        Intent pay = started();
        assertEquals(OnlinePayTypeActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("100", pay.getStringExtra("money"));
        // The newest order the stub recorded is the one this test placed, and its order number
        // must match the one passed on in the pay intent's item.
        Map<String, String> order = server.orders.orders.get(server.orders.orders.size() - 1);
        assertEquals(order.get("orderno"), ((OnlineTrainingDetailsEntity) pay.getParcelableExtra("item")).m_szOrderNo);
        // The stub stored product C1, count 2, amount 100 and the chosen mode, joined here into
        // one string.
        assertEquals("C1 2 100 创业金币", order.get("productid") + " " + order.get("count") + " " + order.get("amount") + " " + order.get("mode"));
    }

    @Test
    public void aRefusedOrUnpaidOrBoughtOrLoggedOutOrderIsShownAsTheRulesSay() {
        // The stub answers course C2 with an existing unpaid order.
        OnlineTrainingOrderActivity unpaid = open("C2");
        // without the code sent to the phone, or with a wrong one
        unpaid.findViewById(R.id.layout_order).performClick();
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
        // The received code is kept so that a wrong one can be made by appending a digit, and the
        // right one put back afterwards.
        String code = receiveCode(unpaid);
        ((EditText) unpaid.findViewById(R.id.edit_code)).setText(code + "1");
        unpaid.findViewById(R.id.layout_order).performClick();
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
        ((EditText) unpaid.findViewById(R.id.edit_code)).setText(code);
        ((CheckBox) unpaid.findViewById(R.id.check)).setChecked(false);
        unpaid.findViewById(R.id.layout_order).performClick();
        // With a right code but the agreement box unticked, the order is refused with the
        // agreement toast.
        assertEquals("认真阅读并勾选《安徽省创业金币服务交易协议》！", ShadowToast.getTextOfLatestToast());
        ((CheckBox) unpaid.findViewById(R.id.check)).setChecked(true);
        ((EditText) unpaid.findViewById(R.id.text_content)).setText(new String(new char[201]).replace('\0', 'x'));
        // new char[201] holds 201 zero chars, and each is replaced with x, one more than the
        // 200-character limit the toast names.
        unpaid.findViewById(R.id.layout_order).performClick();
        assertEquals("给卖家留言信息不能超过200字", ShadowToast.getTextOfLatestToast());
        ((EditText) unpaid.findViewById(R.id.text_content)).setText("");
        unpaid.findViewById(R.id.layout_order).performClick();
        // Confirming the unpaid-order dialog opens payment for the existing order PX0001 and
        // finishes the screen.
        alert("您有该商品的订单尚未支付，请先支付").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent pay = started();
        assertEquals(OnlinePayTypeActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("PX0001", ((OnlineTrainingDetailsEntity) pay.getParcelableExtra("item")).m_szOrderNo);
        assertTrue(unpaid.isFinishing());

        // For C3 the stub reports the course as already bought, and confirming opens the order
        // detail screen with id "2".
        OnlineTrainingOrderActivity bought = open("C3");
        receiveCode(bought);
        bought.findViewById(R.id.layout_order).performClick();
        alert("您已购买该课程").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent detail = started();
        assertEquals(MyOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2", detail.getStringExtra("id"));

        // Replacing the session id makes the stub answer as if logged out, so the order ends at
        // the login prompt.
        MyApplication.m_szSessionId = "expired";
        OnlineTrainingOrderActivity loggedOut = open("C1");
        receiveCode(loggedOut);
        loggedOut.findViewById(R.id.layout_order).performClick();
        alert("请先登录");
        // Pins the number of orders the stub recorded over the three attempts at two.
        assertEquals(2, server.orders.orders.size());
    }
}
