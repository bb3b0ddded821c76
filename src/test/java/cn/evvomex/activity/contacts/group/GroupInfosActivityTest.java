/*
 * Tests the group details screen against the stub server for user 101. The tests treat this user
 * as creator of group 2001 and as a plain member of group 2002. setUp waits until both groups'
 * member lists hold member 102, so any screen opens with its data. open builds the activity and
 * runs Host.idle, so the screen's loads finish before the views are read. The tests drive
 * switches, popup lists and dialogs as a user would, then check the views, the stub server's group
 * records and the app's caches. The last test changes group 2002 from another session and by
 * pushed packets, and expects the open screen to follow.
 */
package cn.evvomex.activity.contacts.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.host.Host;
import cn.evvomex.stub.StubServer;
import cn.evvomex.utils.CMTool;

@RunWith(RobolectricTestRunner.class)
public class GroupInfosActivityTest {

    private StubServer server;
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        app = Host.login("zhangsan", "123456");
        // Tests open either group, so both member lists must be loaded before any screen is built.
        Host.waitFor(() -> app.GetGroupMemberItem(2001, 102) != null && app.GetGroupMemberItem(2002, 102) != null);
    }

    private GroupInfosActivity open(long groupId) {
        Intent intent = new Intent(app, GroupInfosActivity.class).putExtra("groupid", groupId);
        GroupInfosActivity activity = Robolectric.buildActivity(GroupInfosActivity.class, intent).setup().get();
        // Lets the screen's pending fetches and their view updates run before the caller reads
        // anything.
        Host.idle();
        return activity;
    }

    private static String text(GroupInfosActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheGroupAndItsMembers() {
        GroupInfosActivity activity = open(2001);
        assertEquals("创业交流群", text(activity, R.id.text3));
        // The count label reads 共2人 for two members, and the member grid has the same two entries.
        assertEquals("共2人", text(activity, R.id.success_btn));
        assertEquals(2, ((GridView) activity.findViewById(R.id.text_authentication)).getAdapter().getCount());
        assertEquals("创业交流", text(activity, R.id.text_context_hint));
        // image_top is the invite entry, shown here because the creator may invite.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_top).getVisibility()); // the creator may invite
        assertEquals(View.GONE, activity.findViewById(R.id.m_retingbar1).getVisibility());
    }

    @Test
    public void theCreatorChangesTheTypeAndThePublicSwitchOnTheServer() {
        GroupInfosActivity activity = open(2001);
        // m_retingbar2 opens a popup list of group types. Clicking position 3 picks the fourth
        // type, which the server stores as grouptype 4 and the screen shows as 兴趣爱好.
        activity.findViewById(R.id.m_retingbar2).performClick();
        ListView options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.text_note);
        options.performItemClick(null, 3, 3);
        Host.waitFor(() -> "4".equals(server.groups.group("2001").get("grouptype")));
        Host.waitFor(() -> text(activity, R.id.text_context_hint).equals("兴趣爱好"));

        List<String> shown = new ArrayList<>(); // isshow of the packets that come back (the group's updates carry it)
        // Records the isshow attribute of every packet the app receives, so the wait below knows
        // when the server's update has come back.
        app.AddPacketNotifyListener(packet -> shown.add(packet.GetAttrib("isshow")));
        ((CompoundButton) activity.findViewById(R.id.list_expert)).setChecked(false);
        Host.waitFor(() -> shown.contains("0")); // the group's update has come back: the switch stays off
        assertEquals("0", server.groups.group("2001").get("isshow"));
        // After the update is applied the switch must still read off, so the echoed packet does
        // not flip it back.
        assertEquals(false, ((CompoundButton) activity.findViewById(R.id.list_expert)).isChecked());
    }

    @Test
    public void topAndDoNotDisturbAreKeptByRongIM() {
        // Top and do-not-disturb are stored outside this screen. A second screen for the same
        // group must read both back as checked.
        GroupInfosActivity activity = open(2002);
        ((CompoundButton) activity.findViewById(R.id.text_expert)).setChecked(true);
        ((CompoundButton) activity.findViewById(R.id.layout_head)).setChecked(true);
        GroupInfosActivity again = open(2002);
        assertTrue(((CompoundButton) again.findViewById(R.id.text_expert)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.layout_head)).isChecked());
    }

    @Test
    public void showsTheGroupQrCard() {
        GroupInfosActivity activity = open(2001);
        // The name row opens a card dialog with the group name and a QR bitmap. The bitmap is also
        // saved under the picture directory as <groupid>-scan.bmp.
        activity.findViewById(R.id.name).performClick();
        View card = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("创业交流群", ((TextView) card.findViewById(R.id.rc_ac_tv_file_manager_SD_card)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) card.findViewById(R.id.image_group)).getDrawable()).getBitmap());
        assertTrue(new File(CMTool.PIC_DIR + "/group/2001-scan.bmp").exists());
    }

    @Test
    public void aMemberExitsTheGroup() {
        GroupInfosActivity activity = open(2002);
        // As a plain member of 2002, the user sees no invite entry.
        assertEquals(View.GONE, activity.findViewById(R.id.image_top).getVisibility());
        // gridview is the exit row. Confirming its dialog leaves the group.
        activity.findViewById(R.id.gridview).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(activity::isFinishing);
        // Result code 333 lets the caller know the user left. The server then drops member 101,
        // and the app drops its cached member list and info for 2002.
        assertEquals(333, shadowOf(activity).getResultCode());
        assertNull(server.groups.member("2002", 101));
        Host.waitFor(() -> app.GetGroupMemberList("2002") == null);
        assertNull(app.GetGroupInfo(2002));
    }

    @Test
    public void aGroupNotHeldShowsTheFailureAndTheExitRowAsksWhileTheMembershipIsUnknown() {
        open(2004); // not his group
        assertEquals("获取群信息失败", ShadowToast.getTextOfLatestToast());

        // Emptying the cached list forces the details screen to fetch the members again, and the
        // route below makes that fetch throw.
        app.GetGroupMemberList("2001").clear(); // the details fetch the members again, which fails
        server.route("FetchGroupMember", request -> {
            throw new IllegalStateException("the members are not to be had");
        });
        GroupInfosActivity activity = open(2001);
        activity.findViewById(R.id.gridview).performClick();
        // Even with the member fetch failed, the exit row still asks first. For group 2001 it
        // shows the creator's dissolve question.
        assertEquals("您为群主，是否确定解散该群?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theOthersChangesReachTheOpenDetails() throws Exception {
        GroupInfosActivity activity = open(2002);
        // Logs in a second user through the HTTP API, so the next change to 2002 comes from
        // another session id.
        Map<?, ?> lisi = (Map<?, ?>) UtilHttpRequest.getIUserResource().Login("lisi", "654321").execute().body();
        // Setting grouptype 4 from that session must reach the open screen, which then shows 兴趣爱好.
        UtilHttpRequest.getIGroupResource().SetGroupInfo("grouptype", "4", "2002", (String) lisi.get("sessionid")).execute();
        Host.waitFor(() -> text(activity, R.id.text_context_hint).equals("兴趣爱好"));
        // A SET_MEMBER_TYPE packet from 102 makes user 101 a manager of 2002, which turns the
        // invite entry on.
        server.groups.send(102, Host.packet("XNS_GROUP", "SET_MEMBER_TYPE", "groupid", "2002", "userid", "101",
                "membertype", "manager"));
        Host.waitFor(() -> activity.findViewById(R.id.image_top).getVisibility() == View.VISIBLE); // now he may invite
        // Adding member 103 raises the count to three. The EXIT_GROUP packet from 103 below brings
        // it back to two.
        UtilHttpRequest.getIGroupResource().addGroupMember(2002, "", "103").execute();
        Host.waitFor(() -> text(activity, R.id.success_btn).equals("共3人"));
        server.groups.send(103, Host.packet("XNS_GROUP", "EXIT_GROUP", "groupid", "2002"));
        Host.waitFor(() -> text(activity, R.id.success_btn).equals("共2人"));
        // DELETE_GROUP for 2002 finishes the open details screen.
        server.groups.send(102, Host.packet("XNS_GROUP", "DELETE_GROUP", "groupid", "2002"));
        Host.waitFor(activity::isFinishing);
    }
}
