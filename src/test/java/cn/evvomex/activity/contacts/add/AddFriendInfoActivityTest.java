/*
 * Robolectric tests for the add-contact screen against a stub server. Each test starts the server,
 * logs a user in and waits for the friend groups to load, opens the screen with a user or group
 * extra, presses the send button, then checks the confirmation dialog text and the packets or
 * requests the stub recorded.
 */
package cn.evvomex.activity.contacts.add;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.host.Host;
import cn.evvomex.model.ImsGroupInfo;
import cn.evvomex.model.ImsUserInfo;
import cn.evvomex.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AddFriendInfoActivityTest {

    private StubServer server;
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        app = Host.login("zhangsan", "123456");
        // Waiting for both friend groups matters because the group picker must list two before the
        // first test chooses one.
        Host.waitFor(() -> app.GetUserGroupItem().size() == 2);
    }

    private AddFriendInfoActivity open(Intent intent) {
        intent.setClass(app, AddFriendInfoActivity.class);
        // setup runs the activity through create, start and resume so its views exist.
        return Robolectric.buildActivity(AddFriendInfoActivity.class, intent).setup().get();
    }

    private static String dialogMessage() {
        // Reads the message of the most recent alert dialog; the tests wait for it to appear
        // first.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void sendsAFriendRequestIntoTheChosenFriendGroup() {
        ImsUserInfo wangwu = new ImsUserInfo();
        wangwu.m_ulUserID = 103;
        wangwu.m_szNickName = "王五";
        AddFriendInfoActivity activity = open(new Intent().putExtra("cn.evvomex.ImsUserInfo", wangwu).putExtra("type", "user"));
        activity.findViewById(R.id.layout_set_group).performClick();
        // The group picker is opened by intent, so the intent is taken from the shadow and the
        // picker built separately with it.
        Intent choose = shadowOf(activity).getNextStartedActivity();
        ChooseFriendGroupActivity groups = Robolectric.buildActivity(ChooseFriendGroupActivity.class, choose).setup().get();
        ListView list = groups.findViewById(R.id.list_friend_group);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 picks the second group, which the assertions then expect to be shown by name
        // and sent as id 1002.
        list.performItemClick(null, 1, 1);
        assertEquals("同事", ((TextView) activity.findViewById(R.id.text_groupname)).getText().toString());

        activity.findViewById(R.id.base_right1).performClick();
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("好友请求已发送", dialogMessage());
        // take(103) returns the packets the stub queued for user 103.
        List<Map<String, String>> packets = server.im.take(103);
        assertEquals("ADD_FRIEND", packets.get(0).get("cmd"));
        assertEquals("1002", packets.get(0).get("groupid"));
        assertEquals("我是张三", packets.get(0).get("note"));
    }

    @Test
    public void sendsAJoinRequestForAGroup() {
        ImsGroupInfo group = new ImsGroupInfo();
        group.m_ulGroupID = 2004;
        group.m_szGroupName = "芜湖创业群";
        AddFriendInfoActivity activity = open(new Intent().putExtra("cn.evvomex.ImsGroupInfo", group).putExtra("type", "group"));
        assertEquals("芜湖创业群", ((TextView) activity.findViewById(R.id.text_name)).getText().toString());
        activity.findViewById(R.id.base_right1).performClick();
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("已发送请求", dialogMessage());
        // The join is checked twice: as a request recorded by the stub's group service and as a
        // JOIN_GROUP packet queued for user 103.
        assertEquals("2004", server.groups.requests.get(0).get("groupid"));
        assertEquals("JOIN_GROUP", server.im.take(103).get(0).get("cmd"));
    }
}
