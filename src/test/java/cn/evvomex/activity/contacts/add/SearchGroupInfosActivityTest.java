/*
 * Robolectric tests for the group-details screen reached from a contact search, run against a stub
 * server that is restarted before each test. Each test logs in through Host and builds the
 * activity from an Intent whose extras pick the case: a passed ImsGroupInfo, a group id, or an
 * invitation with its to-do id. It then taps the screen's buttons and checks both the views and
 * what the stub server recorded. Host.waitFor bridges the asynchronous replies, so an assertion
 * after it sees the screen as it stands once the server has answered.
 */
package cn.evvomex.activity.contacts.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.host.Host;
import cn.evvomex.model.ImsGroupInfo;
import cn.evvomex.stub.StubServer;
import io.rong.imkit.ConversationActivity;

@RunWith(RobolectricTestRunner.class)
public class SearchGroupInfosActivityTest {

    /**
     * Kept from setUp so tests can read the group requests and IM packets the stub recorded.
     */
    private StubServer server;
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
    }

    /**
     * Waits until the group manager holds at least one group, so a screen opened next finds the
     * user's joined groups locally.
     */
    private void login(String user, String password) {
        app = Host.login(user, password);
        Host.waitFor(() -> !app.m_GroupMgrImpl.GetGroupItem().isEmpty());
    }

    /**
     * Sets the component on the caller's intent, so callers only add extras; setup() runs create,
     * start and resume before the activity is returned.
     */
    private static SearchGroupInfosActivity open(Intent intent) {
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), SearchGroupInfosActivity.class);
        return Robolectric.buildActivity(SearchGroupInfosActivity.class, intent).setup().get();
    }

    /**
     * text3 holds the group name in every case tested below.
     */
    private static String name(SearchGroupInfosActivity activity) {
        return ((TextView) activity.findViewById(R.id.text3)).getText().toString();
    }

    @Test
    public void showsAGroupFromTheExtraTheManagerOrTheServer() {
        login("zhangsan", "123456");
        ImsGroupInfo extra = new ImsGroupInfo();
        extra.m_ulGroupID = 2003;
        extra.m_szGroupName = "合肥创业群";
        // The passed ImsGroupInfo is shown as is, with no wait, so the name comes from the extra
        // and not from a lookup.
        assertEquals("合肥创业群", name(open(new Intent().putExtra("cn.evvomex.ImsGroupInfo", extra))));

        // 2002 is one of the user's groups, so its name is there at once and the action button
        // offers to send a message.
        SearchGroupInfosActivity joined = open(new Intent().putExtra("groupid", 2002L));
        assertEquals("科技创新群", name(joined));
        assertEquals("发送消息", ((TextView) joined.findViewById(R.id.image_more)).getText().toString());

        // 2004 is not held locally, so its details arrive from the server; the owner's name goes
        // to image_send and the button offers to join.
        SearchGroupInfosActivity fetched = open(new Intent().putExtra("groupid", 2004L));
        Host.waitFor(() -> name(fetched).equals("芜湖创业群"));
        assertEquals("王五", ((TextView) fetched.findViewById(R.id.image_send)).getText().toString());
        assertEquals("申请加入", ((TextView) fetched.findViewById(R.id.image_more)).getText().toString());

        SearchGroupInfosActivity other = open(new Intent().putExtra("groupid", 2005L));
        Host.waitFor(() -> name(other).equals("蚌埠创业群"));
        assertEquals("芜湖创业群", name(fetched)); // another group's details leave the open one as it is
    }

    @Test
    public void aNonMemberAsksToJoinWithANote() {
        login("zhangsan", "123456");
        SearchGroupInfosActivity activity = open(new Intent().putExtra("groupid", 2004L));
        Host.waitFor(() -> name(activity).equals("芜湖创业群"));
        // For a group the user is not in, this button opens a dialog whose view is an EditText for
        // the note.
        activity.findViewById(R.id.layout_utility_model_patent).performClick();
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(note).getView()).setText("我想加入");
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the send completes and the confirmation dialog is the latest
        // one.
        Host.idle();
        assertEquals("已发送请求", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The join request goes out asynchronously; the stub keeps each group request as a map of
        // its fields.
        Host.waitFor(() -> !server.groups.requests.isEmpty());
        Map<String, String> request = server.groups.requests.get(0);
        assertEquals("JOIN_GROUP", request.get("cmd"));
        assertEquals("我想加入", request.get("note"));
        // Exactly one JOIN_GROUP packet reaches user 103 over the IM channel, so the request is
        // delivered once.
        assertEquals(1, server.im.take(103).stream().filter(p -> "JOIN_GROUP".equals(p.get("cmd"))).count());

        // the bar around it asks the same way (JoinGroupClickListener)
        activity.findViewById(R.id.layout_select_bank).performClick();
        assertEquals("备注信息", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aMemberOpensTheGroupConversation() {
        login("zhangsan", "123456");
        // 2001 is a joined group, so the same button starts the chat instead of a join dialog.
        SearchGroupInfosActivity activity = open(new Intent().putExtra("groupid", 2001L));
        activity.findViewById(R.id.layout_utility_model_patent).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        // The chat starts from a rong URI that carries the group id as targetId and the
        // percent-encoded group name as title.
        assertEquals("rong://cn.evvomex/conversation/group?targetId=2001&title=%E5%88%9B%E4%B8%9A%E4%BA%A4%E6%B5%81%E7%BE%A4",
                chat.getData().toString());
        // Resolving the intent checks that the manifest routes that URI to the IM library's
        // ConversationActivity.
        ResolveInfo target = app.getPackageManager().resolveActivity(chat, 0);
        assertEquals(ConversationActivity.class.getName(), target.activityInfo.name);
    }

    /**
     * Logs in as the invited account first, then builds the screen as an invitation to-do carrying
     * groupid, userid and uid with istodo set.
     */
    private SearchGroupInfosActivity invitation() {
        login("wangwu", "111111");
        return open(new Intent().putExtra("groupid", 2001L).putExtra("userid", 101L).putExtra("uid", 501L)
                .putExtra("istodo", true));
    }

    @Test
    public void acceptingAnInvitationJoinsTheGroupAndReturnsFive() {
        SearchGroupInfosActivity activity = invitation();
        Host.waitFor(() -> name(activity).equals("创业交流群"));
        // Accepting finishes only after the server answers, hence the wait on isFinishing.
        activity.findViewById(R.id.text_management_system).performClick();
        Host.waitFor(activity::isFinishing);
        assertEquals(5, shadowOf(activity).getResultCode());
        assertEquals(2001, shadowOf(activity).getResultIntent().getLongExtra("groupid", 0));
        assertEquals(101, shadowOf(activity).getResultIntent().getLongExtra("userid", 0));
        // On the server the invited account 103 is now a member; the app learns the group later,
        // so that check waits.
        assertEquals("member", server.groups.member("2001", 103).get("membertype"));
        Host.waitFor(() -> app.GetGroupInfo(2001) != null);
        assertEquals("ACCEPT_INVITE_GROUP", server.groups.requests.get(0).get("cmd"));
    }

    @Test
    public void rejectingReturnsSixAndIgnoringReturnsSeven() {
        SearchGroupInfosActivity activity = invitation();
        // Rejecting finishes at once, so isFinishing is checked without a wait, while the outgoing
        // request is waited for afterwards.
        activity.findViewById(R.id.set_management_system).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(6, shadowOf(activity).getResultCode());
        assertEquals(101, shadowOf(activity).getResultIntent().getLongExtra("userid", 0));
        Host.waitFor(() -> !server.groups.requests.isEmpty());
        assertEquals("REJECT_INVITE_GROUP", server.groups.requests.get(0).get("cmd"));

        // Reuses the current login; with no userid extra, the ignore button still returns uid 501
        // and the server marks that to-do handled.
        SearchGroupInfosActivity again = open(new Intent().putExtra("groupid", 2001L).putExtra("uid", 501L).putExtra("istodo", true));
        again.findViewById(R.id.layout_talents_training).performClick();
        Host.waitFor(again::isFinishing);
        assertEquals(7, shadowOf(again).getResultCode());
        assertEquals(501, shadowOf(again).getResultIntent().getLongExtra("uid", 0));
        assertEquals("handled", server.groups.todo("501").get("state"));
    }
}
