/*
 * Drives DialogPayPwd from MyOnlineTrainingPayTypeActivity. setUp logs in as lisi, opens the pay
 * screen for order PX0001 and taps pay, and payPassword returns the password dialog that this
 * opens. The tests cover confirming with too little gold, confirming before the balance has
 * loaded, and the claim link. Each confirm path ends with btn_pay clickable again, or with
 * GoldTypeActivity started.
 */
package cn.evvomex.dialog;

import static cn.evvomex.activity.homePage.training.MyOnlineTrainingPayTypeActivityTest.payPassword;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.evvomex.R;
import cn.evvomex.activity.homePage.training.MyOnlineTrainingPayTypeActivity;
import cn.evvomex.activity.mine.gold.GoldTypeActivity;
import cn.evvomex.host.Host;
import cn.evvomex.model.MyOnlineTrainingListEntity;

@RunWith(RobolectricTestRunner.class)
public class DialogPayPwdTest {

    private MyOnlineTrainingPayTypeActivity m_activity;
    private Dialog m_dialog;

    /** lisi has 20 gold and pays a 30 gold course from the balance. */
    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.login("lisi", "654321");
        MyOnlineTrainingListEntity item = new MyOnlineTrainingListEntity();
        item.m_szOrderNo = "PX0001";
        // The course's 30 gold is given here as an amount of 3000.
        item.m_dAmount = 3000;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyOnlineTrainingPayTypeActivity.class).putExtra("item", item);
        m_activity = Robolectric.buildActivity(MyOnlineTrainingPayTypeActivity.class, intent).setup().get();
        m_activity.findViewById(R.id.btn_pay).performClick();
        m_dialog = payPassword();
    }

    @Test
    public void itShowsThePackageAndTooLittleGoldLeadsToClaimingMore() {
        assertEquals("2024年创业金币服务包", ((TextView) m_dialog.findViewById(R.id.name)).getText().toString());
        // The balance is shown in double form, so 20 appears as "20.0".
        assertEquals("20.0", ((TextView) m_dialog.findViewById(R.id.text_remain_money)).getText().toString());
        // With 20 gold against a 30 gold price, confirming closes the dialog, makes pay clickable
        // again and raises the claim alert.
        m_dialog.findViewById(R.id.button_confirm).performClick();
        // Idling runs the UI work that the confirm posted before the dialog and button states are
        // read.
        Host.idle();
        assertFalse(m_dialog.isShowing());
        assertTrue(m_activity.findViewById(R.id.btn_pay).isClickable());
        AlertDialog claim = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("创业金币余额不足,请先申领创业金币！", shadowOf(claim).getMessage().toString());
        claim.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(GoldTypeActivity.class.getName(), shadowOf(m_activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aConfirmBeforeTheBalanceHasLoadedLeavesTheCheckToTheServer() {
        // Cancelling and reopening at once, with no waitFor in between, gives a new dialog whose
        // balance request has not been answered yet.
        m_dialog.cancel();
        Host.idle();
        m_activity.findViewById(R.id.btn_pay).performClick();
        Dialog dialog = null;
        // The cancelled dialog still appears in the shown list, so the loop keeps the last
        // DialogPayPwd it finds, which is the new one.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            dialog = shown instanceof DialogPayPwd ? shown : dialog;
        }
        ((EditText) dialog.findViewById(R.id.edit_content)).setText("888888");
        dialog.findViewById(R.id.button_confirm).performClick(); // no crash: the server answers, and refuses lisi
        // The refusal arrives on a network thread, so the test keeps running the looper until the
        // failure toast appears.
        Host.waitFor(() -> "支付失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(m_activity.findViewById(R.id.btn_pay).isClickable());
    }

    @Test
    public void theClaimLinkOpensTheGoldScreenAndCloses() {
        m_dialog.findViewById(R.id.text_reply_gold).performClick();
        assertEquals(GoldTypeActivity.class.getName(), shadowOf(m_activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(m_dialog.isShowing());
    }
}
