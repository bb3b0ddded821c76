/*
 * Tests the one-to-one chat log between user 101 and friend 102, whose server history holds twelve
 * messages. open, count and text are package-level, so UserChatActivityTest can open a log beside
 * a chat and read its rows. text builds a row through the adapter, so it works for positions that
 * are not on screen. The tests cover paging by ten, search with its empty-key and failure cases,
 * clearing all, deleting one message, row reuse across message kinds, and falling back to the
 * local store when the server has nothing.
 */
package cn.evvomex.activity.contacts.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.activity.contacts.group.GroupChatActivityTest;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.db.DBMgr;
import cn.evvomex.host.Host;
import cn.evvomex.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShowUserChatLogActivityTest {

    private StubServer server;
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        app = Host.login("zhangsan", "123456");
        // The log is opened with 102's user info, which the app holds only once the friend list is
        // loaded.
        Host.waitFor(() -> app.m_IMCImpl.IsMyFriend(102));
    }

    static ShowUserChatLogActivity open(MyApplication app) {
        Intent intent = new Intent(app, ShowUserChatLogActivity.class);
        // The log takes its peer from this parcelable extra.
        intent.putExtra("cn.evvomex.ImsUserInfo", app.GetUserInfo(102));
        return Robolectric.buildActivity(ShowUserChatLogActivity.class, intent).setup().get();
    }

    static int count(ShowUserChatLogActivity activity) {
        return ((ListView) activity.findViewById(R.id.list_chat)).getAdapter().getCount();
    }

    static String text(ShowUserChatLogActivity activity, int position) {
        ListView list = activity.findViewById(R.id.list_chat);
        // A null convertView makes the adapter inflate a fresh row, so the result does not depend
        // on scrolling.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.text_message)).getText().toString();
    }

    private static List<?> history() throws Exception {
        // The server's copy of the 101–102 conversation: the first 20 entries, with no search key.
        return (List<?>) UtilHttpRequest.getIContactsResource().FetchUserLeaveWord(101, 102, 0, 20, "").execute().body();
    }

    @Test
    public void pagesByTen() {
        ShowUserChatLogActivity activity = open(app);
        Host.waitFor(() -> count(activity) == 10);
        assertEquals("想咨询一下创业补贴", text(activity, 0));
        assertEquals("在政务中心二楼", text(activity, 9));
        // The newest page has nothing newer, so the back arrow is invisible.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.image_back).getVisibility());

        // image_forword goes to older messages. With twelve in all, the next page holds the
        // remaining two, starting with 你好.
        activity.findViewById(R.id.image_forword).performClick();
        Host.waitFor(() -> count(activity) == 2);
        assertEquals("你好", text(activity, 0));
        // The local store keeps the newest ten, not the page being viewed.
        assertEquals(10, DBMgr.GetImsMsg(101, 101, 102, 0, 20).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_back).getVisibility());

        activity.findViewById(R.id.image_back).performClick();
        Host.waitFor(() -> count(activity) == 10);
        assertEquals("在政务中心二楼", text(activity, 9));
    }

    @Test
    public void searchesAndAnEmptyKeyReloadsTheHistory() {
        ShowUserChatLogActivity activity = open(app);
        Host.waitFor(() -> count(activity) == 10);
        EditText search = activity.findViewById(R.id.edit_search_history);
        search.setText("材料");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search runs on the server, and only one message contains 材料.
        Host.waitFor(() -> count(activity) == 1);
        assertEquals("好的，需要哪些材料？", text(activity, 0));

        search.setText("没有这句");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.waitFor(() -> count(activity) == 0);

        // An empty key is not searched: a toast asks for input and the full history loads again.
        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入要搜索内容！", ShadowToast.getTextOfLatestToast());
        Host.waitFor(() -> count(activity) == 10);

        server.route("FetchUserLeaveWord", request -> StubServer.ret("error")); // the search fails
        search.setText("材料");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The failed search empties the list instead of keeping the ten reloaded rows.
        Host.waitFor(() -> count(activity) == 0);
        ListView list = activity.findViewById(R.id.list_chat);
        list.layout(0, 0, 480, 800); // the next frame lays the emptied list out
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void clearsAllAndTellsTheCaller() throws Exception {
        ShowUserChatLogActivity activity = open(app);
        Host.waitFor(() -> count(activity) == 10);
        // base_right1 clears the whole conversation: locally at once, and on the server once the
        // request completes.
        activity.findViewById(R.id.base_right1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(0, count(activity));
        assertEquals(0, DBMgr.GetImsMsg(101, 101, 102, 0, 20).size());
        // Retried until the server reports no history. A thrown call counts as not done yet.
        Host.waitFor(() -> {
            try {
                return history().isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        activity.findViewById(R.id.base_back).performClick();
        // Result code 10 lets the caller know the conversation was cleared.
        assertEquals(10, shadowOf(activity).getResultCode());
    }

    @Test
    public void deletesOneByLongPress() throws Exception {
        ShowUserChatLogActivity activity = open(app);
        Host.waitFor(() -> count(activity) == 10);
        ListView list = activity.findViewById(R.id.list_chat);
        // Scrolling to the top and idling puts row 0 on screen, so its child view exists for the
        // long press.
        list.setSelection(0);
        Host.idle();
        list.getChildAt(0).findViewById(R.id.layout_chatform).performLongClick();
        // The popup's delete entry opens a confirm sheet, whose 删除 text the shared helper clicks.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.text_delete).performClick();
        GroupChatActivityTest.clickText(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), "删除");
        // The oldest row goes: nine rows remain, the store drops to nine, and the server keeps
        // eleven of its twelve.
        assertEquals(9, count(activity));
        assertEquals("好的，需要哪些材料？", text(activity, 0));
        Host.waitFor(() -> DBMgr.GetImsMsg(101, 101, 102, 0, 20).size() == 9);
        assertEquals(11, history().size());
    }

    @Test
    public void aVoiceRowTakingAPicturesViewShowsItsLengthAndARedPacketItsAmount() {
        // Three pushed messages become the last three of the newest ten: the picture at 7, the
        // voice at 8 and the red packet at 9.
        Map<String, String> picture = UserChatActivityTest.message("/:<bo>");
        picture.put("bmpcount", "1");
        Map<String, String> voice = UserChatActivityTest.message("语音");
        voice.put("audiocount", "2");
        Map<String, String> red = UserChatActivityTest.message("[红包]");
        red.put("redid", "9001");
        red.put("redmoney", "250");
        for (Map<String, String> message : List.of(picture, voice, red)) {
            server.im.send(102, message);
        }
        ShowUserChatLogActivity activity = open(app);
        Host.waitFor(() -> count(activity) == 10);
        ListView list = activity.findViewById(R.id.list_chat);
        View row = list.getAdapter().getView(7, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.image_message).getVisibility());
        row = list.getAdapter().getView(8, row, list); // scrolled: the voice takes the picture's row
        // Reusing the picture's row for the voice must hide the image and show the length, 2 plus
        // a double quote.
        assertEquals(View.GONE, row.findViewById(R.id.image_message).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.text_message).getVisibility());
        assertEquals("2\"", ((TextView) row.findViewById(R.id.text_message)).getText().toString());

        // Amounts come in hundredths, so redmoney 250 is passed on as 2.5.
        list.getAdapter().getView(9, null, list).findViewById(R.id.layout_red).performClick();
        assertEquals("2.5", shadowOf(activity).getNextStartedActivity().getStringExtra("money"));
    }

    @Test
    public void showsTheLocalStoreNewestLastWhenTheServerHasNone() throws Exception {
        // Opening the chat first fills the local store with the newest page. Then the server's
        // copy is deleted, leaving the log only the store to show.
        UserChatActivityTest.open(app);
        UtilHttpRequest.getIContactsResource().DeleteUserWord(101, 102).execute();
        ShowUserChatLogActivity activity = open(app);
        // The rows are there right after setup with no wait, newest last.
        assertEquals(10, count(activity));
        assertEquals("想咨询一下创业补贴", text(activity, 0));
        assertEquals("在政务中心二楼", text(activity, 9));
    }
}
