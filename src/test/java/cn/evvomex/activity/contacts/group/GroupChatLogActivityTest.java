/*
 * Tests the group chat log screen under Robolectric against the stub server. setUp starts the
 * server and logs user 101 in. It then waits until the app knows member 101 of group 2001, opens
 * the log for group 2001 and waits for its first page of ten rows. Each test acts through clicks
 * and editor actions and then polls with Host.waitFor until the asynchronous result shows. Rows
 * are read with the count and text helpers shared with GroupChatActivityTest.
 */
package cn.evvomex.activity.contacts.group;

import static cn.evvomex.activity.contacts.group.GroupChatActivityTest.count;
import static cn.evvomex.activity.contacts.group.GroupChatActivityTest.message;
import static cn.evvomex.activity.contacts.group.GroupChatActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.db.DBMgr;
import cn.evvomex.host.Host;
import cn.evvomex.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GroupChatLogActivityTest {

    private StubServer server;
    private MyApplication app;
    private GroupChatLogActivity activity;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        app = Host.login("zhangsan", "123456");
        // Waiting for the member entry makes sure the login has loaded group 2001 before the
        // activity is built from its id.
        Host.waitFor(() -> app.GetGroupMemberItem(2001, 101) != null);
        Intent intent = new Intent(app, GroupChatLogActivity.class).putExtra("groupid", 2001L);
        activity = Robolectric.buildActivity(GroupChatLogActivity.class, intent).setup().get();
        // Every test starts from this state: the newest page, ten rows.
        Host.waitFor(() -> count(activity) == 10);
    }

    @Test
    public void pagesThroughTheHistoryKeepingTheLocalCopyOfTheNewestPage() {
        // Rows run oldest first. With twelve messages on the server, the newest page of ten runs
        // from 群消息3 to 群消息12, leaving 1 and 2 for the older page.
        assertEquals("群消息3", text(activity, 0));
        assertEquals("群消息12", text(activity, 9));
        // Here edit_text acts as the older-page button. The older page holds only the two
        // remaining messages.
        activity.findViewById(R.id.edit_text).performClick();
        Host.waitFor(() -> count(activity) == 2);
        assertEquals("群消息1", text(activity, 0));
        // Paging back leaves the local copy alone: the store still holds the ten newest messages,
        // not the two on screen.
        assertEquals(10, DBMgr.GetGroupMsg(101, 2001, 0, 20).size());
        // im_line2 goes forward to the newest page again.
        activity.findViewById(R.id.im_line2).performClick();
        Host.waitFor(() -> count(activity) == 10);
        assertEquals("群消息12", text(activity, 9));
    }

    @Test
    public void searchesTheHistory() {
        EditText search = activity.findViewById(R.id.list_mfavorite);
        // The key is matched as a substring by the server's history call. 群消息1 matches 1, 10, 11
        // and 12, which gives four rows in order.
        search.setText("群消息1");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.waitFor(() -> count(activity) == 4);
        assertEquals("群消息1", text(activity, 0));
        assertEquals("群消息12", text(activity, 3));

        // Making the history call throw turns the next search into a failure. The list must then
        // empty instead of keeping the four earlier matches.
        server.route("FetchGroupLeaveWord", request -> {
            throw new IllegalStateException("the history is not to be had");
        });
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.waitFor(() -> count(activity) == 0);
        // One more frame lets the ListView lay out again, so getChildCount reflects the emptied
        // adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the next frame
        assertEquals(0, ((ListView) activity.findViewById(R.id.view41)).getChildCount()); // no rows of the old search left
    }

    @Test
    public void aLogOpenedWithoutItsGroupStaysQuiet() {
        // Group 2004 is not one of the user's groups, so the group lookup fails and a toast
        // reports it.
        Intent intent = new Intent(app, GroupChatLogActivity.class).putExtra("groupid", 2004L); // not his group
        GroupChatLogActivity failed = Robolectric.buildActivity(GroupChatLogActivity.class, intent).setup().get();
        assertEquals("获取群信息失败", ShadowToast.getTextOfLatestToast());
        // Search and paging on the failed screen must run without effect or crash.
        EditText search = failed.findViewById(R.id.list_mfavorite);
        search.setText("群消息1");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        failed.findViewById(R.id.edit_text).performClick();
        // The working log still takes a live message to group 2001 from member 102, as its
        // eleventh row.
        server.groups.send(102, message("欢迎新朋友")); // to his group 2001, while the failed log is open
        Host.waitFor(() -> count(activity) == 11);
        assertEquals(View.GONE, failed.findViewById(R.id.base_right1).getVisibility()); // nothing to clear
    }

    @Test
    public void clearsTheHistoryAndReportsItOnBack() throws Exception {
        // base_right1 is the clear button. Confirming the dialog clears both the local store and
        // the server's copy.
        activity.findViewById(R.id.base_right1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(0, count(activity));
        assertEquals(0, DBMgr.GetGroupMsg(101, 2001, 0, 20).size());
        // The server's delete finishes later, so the fetch is retried until it returns an empty
        // list. A thrown call counts as not done yet.
        Host.waitFor(() -> {
            try {
                return ((List<?>) UtilHttpRequest.getIContactsResource().FetchGroupLeaveWord(101, 2001, 0, 20, "").execute().body()).isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        activity.findViewById(R.id.base_back).performClick();
        // Back after a clear finishes with result code 30, which lets the caller know the history
        // changed.
        assertEquals(30, shadowOf(activity).getResultCode());
    }
}
