/*
 * Tests TrainTicketAdapter rows under Robolectric. setUp builds four tickets and binds them to
 * list_item_train_ticket: pending, approved with a price, failed with a reason, and failed without
 * one. Each test inflates rows through getView with no recycled view, taps views in them, and
 * checks the text, visibility, started activities and EventBus registration. Host.start runs first
 * so every test gets a fresh default EventBus and fresh server data.
 */
package cn.evvomex.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

import cn.evvomex.R;
import cn.evvomex.activity.homePage.training.MyTrainScanCodeActivity;
import cn.evvomex.activity.homePage.training.MyTrainingJoinSignRecord;
import cn.evvomex.activity.login.GuideActivity;
import cn.evvomex.host.Host;
import cn.evvomex.model.HidePopEntity;
import cn.evvomex.model.TrainingTicketEntity;

@RunWith(RobolectricTestRunner.class)
public class TrainTicketAdapterTest {

    private GuideActivity m_activity;
    private TrainTicketAdapter m_adapter;
    private ListView m_list;

    /**
     * Only base id, tuition, audit status and opinion vary; the time 1709600400 is in seconds,
     * which is why the date check below multiplies it by 1000 for java.util.Date.
     */
    private static TrainingTicketEntity ticket(String baseId, String tuition, String status, String opinion) {
        TrainingTicketEntity entity = new TrainingTicketEntity();
        entity.m_szBaseId = baseId;
        entity.m_szTrainingId = "301";
        entity.m_szTitle = "培训" + baseId;
        entity.m_szTuition = tuition;
        entity.m_ulTime = 1709600400;
        entity.m_szTrainingType = "线下培训";
        entity.m_szAuditStatus = status;
        entity.m_szAuditOpinion = opinion;
        return entity;
    }

    @Before
    public void setUp() throws Exception {
        Host.start();
        m_activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        m_list = new ListView(m_activity);
        // Positions 0 to 3 hold statuses "0", "1", "2" with an opinion and "2" with an empty one;
        // only position 1 has a non-zero tuition.
        m_adapter = new TrainTicketAdapter(m_activity, Arrays.asList(ticket("1", "0", "0", ""),
                ticket("2", "20", "1", ""), ticket("3", "0", "2", "资料不全"), ticket("4", "0", "2", "")),
                R.layout.list_item_train_ticket);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aRowShowsPriceTimeAndAuditStateAndEachFailedRowTogglesItsReason() {
        // A tuition of "0" shows the free label, and a pending row hides image_more, so it offers
        // no panel.
        View pending = m_adapter.getView(0, null, m_list);
        assertEquals("免费", text(pending, R.id.text_price));
        assertEquals("审核中", text(pending, R.id.text_state));
        assertEquals(View.GONE, pending.findViewById(R.id.image_more).getVisibility());
        View approved = m_adapter.getView(1, null, m_list);
        assertEquals("20金币", text(approved, R.id.text_price));
        assertEquals("审核成功", text(approved, R.id.text_state));
        assertEquals(View.VISIBLE, approved.findViewById(R.id.image_more).getVisibility());
        // The expected text is computed rather than written out because SimpleDateFormat uses the
        // JVM's default time zone, so a literal would fail on machines in other zones.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(1709600400000L)),
                text(approved, R.id.text_time));

        // Both failed rows are inflated before any tap, so the checks below show that each row
        // keeps its own open or closed state.
        View failed = m_adapter.getView(2, null, m_list);
        View other = m_adapter.getView(3, null, m_list);
        assertEquals("审核失败", text(failed, R.id.text_state));
        failed.findViewById(R.id.layout_state).performClick();
        assertEquals(View.VISIBLE, failed.findViewById(R.id.layout_reason).getVisibility());
        assertEquals("资料不全", text(failed, R.id.text_reason));
        // another failed row opens with its first tap
        other.findViewById(R.id.layout_state).performClick();
        assertEquals(View.VISIBLE, other.findViewById(R.id.layout_reason).getVisibility());
        // An empty opinion falls back to the placeholder reason text.
        assertEquals("暂无原因", text(other, R.id.text_reason));
        failed.findViewById(R.id.layout_state).performClick();
        assertEquals(View.GONE, failed.findViewById(R.id.layout_reason).getVisibility());
    }

    @Test
    public void theAdapterLeavesTheBusWithItsScreen() {
        // The test builds its own controller because it has to destroy the screen that the adapter
        // is attached to.
        ActivityController<GuideActivity> screen = Robolectric.buildActivity(GuideActivity.class).setup();
        ListView list = new ListView(screen.get());
        // Setting the list as content attaches the adapter to this activity's window before
        // destroy runs.
        screen.get().setContentView(list);
        TrainTicketAdapter adapter = new TrainTicketAdapter(screen.get(), Arrays.asList(ticket("2", "20", "1", "")),
                R.layout.list_item_train_ticket);
        list.setAdapter(adapter);
        screen.destroy();
        assertFalse(EventBus.getDefault().isRegistered(adapter));
    }

    @Test
    public void theMorePanelOpensTheScanScreenAndTheSignRecord() {
        // The row is cast to ViewGroup because the panel's views are found inside the row and
        // later disappear from it.
        ViewGroup approved = (ViewGroup) m_adapter.getView(1, null, m_list);
        approved.findViewById(R.id.image_more).performClick();
        approved.findViewById(R.id.text_contact).performClick();
        Intent scan = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(MyTrainScanCodeActivity.class.getName(), scan.getComponent().getClassName());
        // The started screen gets the row's ticket as the parcelable "entity", so base id "2"
        // identifies position 1.
        assertEquals("2", scan.<TrainingTicketEntity>getParcelableExtra("entity").m_szBaseId);
        // the panel slides away as the screen opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(approved.findViewById(R.id.text_contact));

        approved.findViewById(R.id.image_more).performClick();
        approved.findViewById(R.id.text_collect).performClick();
        Intent record = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(MyTrainingJoinSignRecord.class.getName(), record.getComponent().getClassName());
        assertEquals("2", record.<TrainingTicketEntity>getParcelableExtra("entity").m_szBaseId);

        // The previous panel must finish closing before the next tap on image_more opens a new
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        approved.findViewById(R.id.image_more).performClick();
        // No idle follows the post, so the panel is removed while the event is delivered, on the
        // posting thread.
        EventBus.getDefault().post(new HidePopEntity("-1"));
        assertNull(approved.findViewById(R.id.text_contact));
    }
}
