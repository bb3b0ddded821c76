/*
 * Robolectric tests for group search. Setup logs in, waits until the two joined groups are known
 * and waits for the first list load; helpers read the list through the wrapped adapter so the
 * footer row is not counted, build rows afresh, and search by setting the box text and firing the
 * search action. The tests cover keyword results with highlighting and paging, the ranking shown
 * for an empty key, and the intents started by a row tap and its add button.
 */
package cn.evvomex.activity.contacts.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.host.Host;
import cn.evvomex.model.ImsGroupInfo;
import cn.evvomex.view.pulltorefreshlv.PullRefreshListView;

@RunWith(RobolectricTestRunner.class)
public class AddGroupActivityTest {

    private AddGroupActivity activity;
    private PullRefreshListView list;

    @Before
    public void setUp() throws Exception {
        Host.start();
        MyApplication app = Host.login("zhangsan", "123456");
        // The joined groups must be known first because results leave them out, as the expected
        // counts below assume.
        Host.waitFor(() -> app.GetGroupInfo(2001) != null && app.GetGroupInfo(2002) != null);
        activity = Robolectric.buildActivity(AddGroupActivity.class, new Intent(app, AddGroupActivity.class)).setup().get();
        list = activity.findViewById(R.id.list_result);
        Host.waitFor(() -> count() > 0);
    }

    private int count() {
        // The ListView returns the footer wrapper; unwrapping it keeps the footer out of the
        // count.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private View row(int position) {
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // A null convertView makes the adapter inflate a new row, so the view reflects the current
        // data.
        return adapter.getView(position, null, list);
    }

    private CharSequence name(int position) {
        return ((TextView) row(position).findViewById(R.id.text_groupname)).getText();
    }

    private void search(String key) {
        EditText box = activity.findViewById(R.id.edit_search);
        box.setText(key);
        // The editor action is fired directly, as the keyboard's search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void aKeySearchListsTheMatchingGroupsMarkedAndPaged() throws Exception {
        search("芜湖");
        Host.waitFor(() -> count() == 1);
        Spanned shown = (Spanned) name(0);
        assertEquals("芜湖创业群", shown.toString());
        // Exactly one span, as long as the two-character keyword, marks the match.
        ForegroundColorSpan[] red = shown.getSpans(0, shown.length(), ForegroundColorSpan.class);
        assertEquals(1, red.length);
        assertEquals(2, shown.getSpanEnd(red[0]) - shown.getSpanStart(red[0]));

        search("创业");
        Host.waitFor(() -> count() == 14); // 15 found, the joined 创业交流群 left out
        // The footer is private, so reflection reaches it; clicking it runs the same load path as
        // scrolling to the bottom.
        Field footer = PullRefreshListView.class.getDeclaredField("m_textFooter");
        footer.setAccessible(true);
        ((View) footer.get(list)).performClick();
        // The next page adds three rows to the fourteen already shown.
        Host.waitFor(() -> count() == 17);
        assertEquals("巢湖创业群", name(16).toString());
    }

    @Test
    public void anEmptySearchShowsTheRanking() {
        // A keyword search runs first, so the empty search has to replace its result with the
        // ranking.
        search("芜湖");
        Host.waitFor(() -> count() == 1);
        search("");
        Host.waitFor(() -> count() == 13); // one page of 15, the two joined groups left out
        assertEquals("淮北创业群", name(0).toString()); // the most members
    }

    @Test
    public void aRowOpensTheGroupAndAddOpensTheJoinRequest() {
        search("芜湖");
        Host.waitFor(() -> count() == 1);
        // Position 0 is the first data row, as the list has no header.
        list.performItemClick(null, 0, 0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchGroupInfosActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(2004, details.<ImsGroupInfo>getParcelableExtra("cn.evvomex.ImsGroupInfo").m_ulGroupID);

        // The add button is taken from a freshly built row, and its click starts the join request
        // screen.
        row(0).findViewById(R.id.button_add_group).performClick();
        Intent join = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddFriendInfoActivity.class.getName(), join.getComponent().getClassName());
        assertEquals("group", join.getStringExtra("type"));
        assertTrue(join.hasExtra("cn.evvomex.ImsGroupInfo"));
    }
}
