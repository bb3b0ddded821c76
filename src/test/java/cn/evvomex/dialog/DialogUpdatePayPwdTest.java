/*
 * Checks DialogUpdatePayPwd through a listener that records every callback. OK with an empty field
 * only shows a toast. A typed password reaches onDialogOk trimmed, and the dialog stays open.
 * Cancel closes the dialog and reports a cancel. The forget link opens GetBackPasswordActivity and
 * closes the dialog with a cancel callback. No path here is expected to call onDialogControl.
 */
package cn.evvomex.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.evvomex.R;
import cn.evvomex.activity.homePage.server.ServerProviderActivity;
import cn.evvomex.activity.mine.gold.GetBackPasswordActivity;
import cn.evvomex.utils.IDialogAlertListener;

@RunWith(RobolectricTestRunner.class)
public class DialogUpdatePayPwdTest {

    /** Records what a caller of a dialog is told. */
    static class Calls implements IDialogAlertListener {
        final List<String> m_calls = new ArrayList<>();

        @Override
        public void onDialogCreate(Dialog dialog, Object userData) {
            m_calls.add("create");
        }

        @Override
        public void onDialogControl(Dialog dialog, Object userData) {
            m_calls.add("control");
        }

        @Override
        public void onDialogOk(Dialog dialog, Object userData) {
            m_calls.add("ok " + userData);
        }

        @Override
        public void onDialogCancel(Dialog dialog, Object userData) {
            m_calls.add("cancel");
        }
    }

    @Test
    public void itHandsOverTheTypedPasswordOrCancelsOrSendsToRecovery() {
        Activity activity = Robolectric.buildActivity(ServerProviderActivity.class).setup().get();
        Calls calls = new Calls();
        DialogUpdatePayPwd dialog = new DialogUpdatePayPwd(activity, calls);
        dialog.show();
        // An empty field shows a toast and adds no entry; the final list holds only create before
        // the ok.
        dialog.findViewById(R.id.dialog_ok).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.edit_content)).setText(" 246810 ");
        dialog.findViewById(R.id.dialog_ok).performClick();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("[create, ok 246810, cancel]", calls.m_calls.toString());

        DialogUpdatePayPwd forgot = new DialogUpdatePayPwd(activity, calls);
        forgot.show();
        forgot.findViewById(R.id.dialog_forget).performClick();
        assertEquals(GetBackPasswordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(forgot.isShowing());
        // Both dialogs share one recorder, so the second dialog's create and cancel follow the
        // first dialog's entries.
        assertEquals("[create, ok 246810, cancel, create, cancel]", calls.m_calls.toString());
    }
}
