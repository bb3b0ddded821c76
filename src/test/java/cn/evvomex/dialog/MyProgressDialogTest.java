/*
 * Checks MyProgressDialog's title, message and divider visibility and its cancelable flag through
 * both constructors and the setters called after show. The message-only constructor hides the
 * title and divider. Setting a title later shows the divider. The four-argument form takes a
 * title, a message and the cancelable flag.
 */
package cn.evvomex.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.evvomex.R;
import cn.evvomex.activity.homePage.server.ServerProviderActivity;

@RunWith(RobolectricTestRunner.class)
public class MyProgressDialogTest {

    /**
     * Returns the text of a visible view and "-" for one that is not visible, so one joined string
     * checks both text and visibility.
     */
    private static String shown(MyProgressDialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    @Test
    public void itShowsAMessageAndLaterATitle() {
        Activity activity = Robolectric.buildActivity(ServerProviderActivity.class).setup().get();
        MyProgressDialog dialog = new MyProgressDialog(activity, "正在提交...", false);
        dialog.show();
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
        assertEquals("- 正在提交...", shown(dialog, R.id.pro_title) + " " + shown(dialog, R.id.pro_value));
        assertEquals(View.GONE, dialog.findViewById(R.id.pro_divider).getVisibility());
        // The false passed to the constructor makes the dialog non-cancelable.
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.setMsg("正在上传...");
        dialog.setTitle("请稍候");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pro_divider).getVisibility());
        assertEquals("正在上传...", shown(dialog, R.id.pro_value));

        // These views are checked without calling show, so they already exist once the dialog is
        // constructed.
        MyProgressDialog titled = new MyProgressDialog(activity, "提示", "加载中", true);
        assertEquals("提示 加载中", shown(titled, R.id.pro_title) + " " + shown(titled, R.id.pro_value));
        assertTrue(shadowOf(titled).isCancelable());
    }
}
