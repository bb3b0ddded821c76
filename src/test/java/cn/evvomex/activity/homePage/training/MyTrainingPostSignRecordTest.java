/*
 * Exercises the sign-in log for training 301. The list shows one row per attendee with an entry
 * time, and counters above it show entries, exits and a third count. Narrowing by date, entry hour
 * or exit hour reloads both the list and the counters. Paging runs through a footer row: clicking
 * it loads the next page, and its text changes once the stub host returns nothing more. rows()
 * turns the adapter into one compact string so each step can compare the whole visible list.
 */
package cn.evvomex.activity.homePage.training;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.evvomex.R;
import cn.evvomex.host.Host;
import cn.evvomex.view.pulltorefreshlv.PullRefreshListView;

@RunWith(RobolectricTestRunner.class)
public class MyTrainingPostSignRecordTest {

    private MyTrainingPostSignRecord m_activity;
    /**
     * The list under test, whose adapter also holds footer rows that rows() leaves out.
     */
    private PullRefreshListView m_list;

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.login("zhangsan", "123456");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyTrainingPostSignRecord.class)
                .putExtra("title", "创业基础培训（第三期）").putExtra("trainid", "301");
        m_activity = Robolectric.buildActivity(MyTrainingPostSignRecord.class, intent).setup().get();
        m_list = m_activity.findViewById(R.id.listView);
    }

    private String text(int id) {
        return ((TextView) m_activity.findViewById(id)).getText().toString();
    }

    /** The shown rows: name and entry time. */
    private String rows() {
        StringBuilder rows = new StringBuilder();
        ListAdapter adapter = m_list.getAdapter();
        // The loop stops before the footer rows, so the load-more row is never read as an
        // attendee.
        for (int i = 0; i < adapter.getCount() - m_list.getFooterViewsCount(); i++) {
            View row = adapter.getView(i, null, m_list);
            // Each row becomes "name HH:mm;", with the time cut from index 11 of its text. For
            // example, "2024-03-05 08:05" gives "08:05", and an empty list gives "".
            rows.append(((TextView) row.findViewById(R.id.text_name)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.text_enter_time)).getText().toString().substring(11)).append(';');
        }
        return rows.toString();
    }

    /**
     * Opens the hour popup of the given layout and clicks each entry equal to hour, such as
     * "09:00". If no entry matches, nothing is clicked.
     */
    private void pickHour(int layoutId, String hour) {
        m_activity.findViewById(layoutId).performClick();
        // The popup's content is taken from the latest popup window the application shadow
        // recorded.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView hours = content.findViewById(R.id.list_view);
        for (int i = 0; i < hours.getCount(); i++) {
            if (hour.equals(hours.getItemAtPosition(i))) {
                hours.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void listsTheLogWithItsCountersNarrowsByDateAndHourAndPages() {
        Host.waitFor(() -> m_activity.findViewById(R.id.base_loading).getVisibility() == View.GONE);
        // Before a date is picked the day's log is empty, and the entry counter shows its
        // placeholder.
        assertEquals("", rows());
        assertEquals("暂无", text(R.id.text_enter_number));

        MyTrainingJoinSignRecordTest.pickDay(m_activity.findViewById(R.id.layout_time), 2024, 2, 5);
        Host.waitFor(() -> !rows().isEmpty());
        // the count item takes the first of the page's 8 places
        assertEquals("李四 08:05;王五 08:12;赵六 08:20;钱七 08:31;孙八 08:40;周九 08:47;吴十 08:55;", rows());
        // The counters give totals for the whole day, 10 entries, even though the first page shows
        // only seven rows.
        assertEquals("10", text(R.id.text_enter_number));
        assertEquals("6", text(R.id.text_leave_number));
        assertEquals("1", text(R.id.text_no_number));

        ListAdapter adapter = m_list.getAdapter();
        // The last adapter position is the footer, and clicking it requests the next page.
        adapter.getView(adapter.getCount() - 1, null, m_list).performClick();
        // The second page adds three rows to the first seven, ten in all.
        Host.waitFor(() -> rows().split(";").length == 10);
        assertEquals("郑一 09:03;冯二 09:15;陈三 09:40;", rows().substring(rows().indexOf("郑一")));
        assertEquals("没有更多了", ((TextView) adapter.getView(adapter.getCount() - 1, null, m_list)).getText().toString());

        // a full page (the count and seven rows) followed by an empty one ends the paging
        pickHour(R.id.layout_enter, "08:00");
        // The 08:00 filter leaves the seven rows from 08:05 to 08:55, which fill exactly one page.
        Host.waitFor(() -> rows().split(";").length == 7);
        adapter.getView(adapter.getCount() - 1, null, m_list).performClick();
        Host.waitFor(() -> "没有更多了".equals(((TextView) adapter.getView(adapter.getCount() - 1, null, m_list)).getText().toString()));

        pickHour(R.id.layout_enter, "09:00");
        // The 09:00 filter keeps the three rows from 09:03 to 09:40, and the entry counter follows
        // the filter with 3.
        Host.waitFor(() -> rows().split(";").length == 3);
        assertEquals("郑一 09:03;冯二 09:15;陈三 09:40;", rows());
        assertEquals("09:00", text(R.id.text_enter));
        assertEquals("3", text(R.id.text_enter_number));
        // The layout_signout section is hidden in this filtered state.
        assertEquals(View.GONE, m_activity.findViewById(R.id.layout_signout).getVisibility());

        // no sign-out between 10:00 and 10:59: the list and the counters are emptied
        pickHour(R.id.layout_leave, "10:00");
        // Picking an exit hour resets the entry label to its default text and clears the counters
        // back to their placeholder.
        Host.waitFor(() -> rows().isEmpty());
        assertEquals("入场签到", text(R.id.text_enter));
        assertEquals("暂无", text(R.id.text_enter_number));
        assertEquals("暂无", text(R.id.text_leave_number));
    }
}
