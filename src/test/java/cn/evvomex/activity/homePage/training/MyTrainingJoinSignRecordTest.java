/*
 * Checks the sign-in record screen for one training ticket. The screen is opened with a ticket
 * entity and loads the day's record from the stub host. It shows placeholders when there is no
 * record and reloads when another date is confirmed in the time dialog. The pickDay helper is also
 * used by MyTrainingPostSignRecordTest.
 */
package cn.evvomex.activity.homePage.training;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.evvomex.R;
import cn.evvomex.host.Host;

@RunWith(RobolectricTestRunner.class)
public class MyTrainingJoinSignRecordTest {

    /**
     * Each test starts the stub host and logs in as lisi before the screen is built, so the record
     * loads for that account.
     */
    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.login("lisi", "654321");
    }

    /** Picks a day in the date wheel of the screen's time dialog and confirms it. */
    static void pickDay(View layoutTime, int year, int month, int day) {
        // Clicking the time layout opens the dialog, and the newest AlertDialog the shadow
        // recorded is taken as that dialog. Any other dialog opened in between would be picked up
        // instead.
        layoutTime.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(year, month, day);
        // Pressing the positive button confirms the date chosen on the wheel to the screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String text(MyTrainingJoinSignRecord activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDaysSignInAndOutAndReloadsForAnotherDate() {
        // The ticket that MyTrainScanCodeActivityTest.ticket builds for id "5002" is passed as the
        // "entity" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyTrainingJoinSignRecord.class)
                .putExtra("entity", MyTrainScanCodeActivityTest.ticket("5002"));
        MyTrainingJoinSignRecord activity = Robolectric.buildActivity(MyTrainingJoinSignRecord.class, intent).setup().get();
        // Loading has finished once base_loading is gone, and asserting earlier would read views
        // that are not filled yet.
        Host.waitFor(() -> activity.findViewById(R.id.base_loading).getVisibility() == View.GONE);
        // nothing today
        assertEquals("创业基础培训（第三期）", text(activity, R.id.text_name));
        assertEquals("暂无", text(activity, R.id.text_enter_time));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_enter).getVisibility());

        // DatePicker months count from zero, so month 2 means March and the expected date text is
        // 2024-03-05.
        pickDay(activity.findViewById(R.id.layout_time), 2024, 2, 5);
        // The enter time leaving its placeholder shows that the reload for the new date has
        // finished.
        Host.waitFor(() -> !"暂无".equals(text(activity, R.id.text_enter_time)));
        assertEquals("2024-03-05", text(activity, R.id.text_time));
        assertEquals("2024-03-05 08:05", text(activity, R.id.text_enter_time));
        assertEquals("2024-03-05 17:30", text(activity, R.id.text_leave_time));
        assertEquals("安徽省合肥市蜀山区创业大厦", text(activity, R.id.text_enter_location));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_leave).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_empty).getVisibility());
    }
}
