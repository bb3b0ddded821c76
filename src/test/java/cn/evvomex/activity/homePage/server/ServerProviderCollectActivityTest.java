/*
 * Robolectric tests cover the favourite-provider list: paging, opening a provider, and the three
 * ways of deleting. open reaches the list the way a user does, by clicking the provider screen's
 * collect entry and replaying the started intent, then waits for the first page. shown reads the
 * m_szRelId of each row, leaving out the trailing footer. stored reads the stub's favourites as
 * userid followed by relId. confirm presses the dialog's positive button and waits for both the
 * success toast and the expected rows, so the checks after it see the settled list.
 */
package cn.evvomex.activity.homePage.server;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.evvomex.R;
import cn.evvomex.host.Host;
import cn.evvomex.model.ServerOrgEntity;
import cn.evvomex.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServerProviderCollectActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        Host.login("zhangsan", "123456");
    }

    /** Opened from the provider screen, as the user does; the first page is loaded. */
    private static ServerProviderCollectActivity open() {
        ServerProviderActivity provider = Robolectric.buildActivity(ServerProviderActivity.class).setup().get();
        provider.findViewById(R.id.layout_collect).performClick();
        Intent intent = shadowOf(provider).getNextStartedActivity();
        ServerProviderCollectActivity activity = Robolectric.buildActivity(ServerProviderCollectActivity.class, intent).setup().get();
        // The footer is always one item, so a count above 1 means at least one favourite row has
        // arrived.
        Host.waitFor(() -> list(activity).getAdapter().getCount() > 1);
        return activity;
    }

    private static ListView list(ServerProviderCollectActivity activity) {
        return activity.findViewById(R.id.list_meeting_ticket);
    }

    private static List<String> shown(ServerProviderCollectActivity activity) {
        List<String> names = new ArrayList<>();
        // getCount() - 1 leaves out the load-more footer at the end of the list.
        for (int i = 0; i < list(activity).getCount() - 1; i++) {
            names.add(((ServerOrgEntity) list(activity).getItemAtPosition(i)).m_szRelId);
        }
        return names;
    }

    private List<String> stored() {
        List<String> ids = new ArrayList<>();
        for (Map<String, String> row : server.orders.favourites) {
            // The userid prefix tells user 101's rows apart from another user's, such as 102A1,
            // which no delete by this user may touch.
            ids.add(row.get("userid") + row.get("m_szRelId"));
        }
        return ids;
    }

    /** Confirms the delete and waits for the server's answer. */
    private static void confirm(ServerProviderCollectActivity activity, String shownAfter) {
        // Resetting first stops an earlier "删除成功" toast from ending the wait before this delete is
        // answered.
        ShadowToast.reset();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && shownAfter.equals(shown(activity).toString()));
    }

    @Test
    public void theFavouritesComeEightAPageAndOneOpensItsProvider() {
        ServerProviderCollectActivity activity = open();
        // Pages hold eight favourites. User 101 has nine, so the second page brings only A9.
        assertEquals("[A1, A2, A3, A4, A5, A6, A7, A8]", shown(activity).toString());
        // the footer below the last row loads the next page
        TextView footer = (TextView) list(activity).getAdapter().getView(8, null, list(activity));
        assertEquals("加载更多", footer.getText().toString());
        footer.performClick();
        Host.waitFor(() -> shown(activity).size() == 9);
        assertEquals("没有更多了", footer.getText().toString());

        // Position 2 is A3, and its uid goes to ServerSpaceActivity.
        list(activity).performItemClick(null, 2, 2);
        Intent space = shadowOf(activity).getNextStartedActivity();
        assertEquals(ServerSpaceActivity.class.getName(), space.getComponent().getClassName());
        assertEquals("A3", space.getStringExtra("uid"));
    }

    @Test
    public void favouritesAreDeletedByLongPressByTickAndAll() {
        ServerProviderCollectActivity activity = open();
        // The long press is invoked directly on position 1, which is A2.
        list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), null, 1, 1);
        confirm(activity, "[A1, A3, A4, A5, A6, A7, A8]");

        activity.findViewById(R.id.base_right1_image).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_del).getVisibility());
        // Idling lets the list redraw in edit mode, so that getChildAt returns rows showing their
        // tick boxes.
        Host.idle();
        // After A2 was removed, child 2 is A4.
        CheckBox tick = list(activity).getChildAt(2).findViewById(R.id.check_select);
        assertEquals(View.VISIBLE, tick.getVisibility());
        tick.performClick();
        activity.findViewById(R.id.button_delete).performClick();
        confirm(activity, "[A1, A3, A5, A6, A7, A8]");
        // The server copy agrees: A2 and A4 are gone, A9 from the unloaded page is kept, and user
        // 102's row is untouched.
        assertEquals("[101A1, 101A3, 101A5, 101A6, 101A7, 101A8, 101A9, 102A1]", stored().toString());
        // the next page starts after the rows still shown
        list(activity).getAdapter().getView(6, null, list(activity)).performClick();
        Host.waitFor(() -> shown(activity).size() == 7);
        assertEquals("[A1, A3, A5, A6, A7, A8, A9]", shown(activity).toString());

        activity.findViewById(R.id.base_right1_image).performClick();
        activity.findViewById(R.id.button_all_delete).performClick();
        // Deleting all empties the list, yet the stub keeps the other user's row and the delete
        // bar is hidden again.
        confirm(activity, "[]");
        assertEquals("[102A1]", stored().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_del).getVisibility());
    }
}
