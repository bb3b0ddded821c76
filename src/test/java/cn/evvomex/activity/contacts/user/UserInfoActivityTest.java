/*
 * Robolectric tests that drive the user profile screen against a stub server and check both its
 * widgets and what reaches the server. setUp starts the stub host, logs in as zhangsan and waits
 * until user 102 shows as a friend. The tests rely on three ids: 101 is the logged-in user, 102 is
 * a friend and 103 is a stranger. The server field gives the tests the stub's im queues and group
 * records, so they can check the packets and groups the screen produced.
 */
package cn.evvomex.activity.contacts.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.activity.contacts.group.FastCreateGroupActivity;
import cn.evvomex.activity.homePage.technology.ExpertViewActivity;
import cn.evvomex.host.Host;
import cn.evvomex.model.ImsUserInfo;
import cn.evvomex.stub.StubServer;
import cn.evvomex.utils.CMTool;
import io.rong.imkit.ConversationActivity;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

    private StubServer server;
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        app = Host.login("zhangsan", "123456");
        // The add-friend and switch tests depend on 102 already being a friend, so the friend list
        // must have loaded before any test runs.
        Host.waitFor(() -> app.m_IMCImpl.IsMyFriend(102));
    }

    /**
     * The intent carries an ImsUserInfo holding only the id, so the name, theme and other details
     * must be fetched by the activity itself.
     */
    private UserInfoActivity open(long userId) {
        ImsUserInfo info = new ImsUserInfo();
        info.m_ulUserID = userId;
        Intent intent = new Intent(app, UserInfoActivity.class);
        intent.putExtra("cn.evvomex.ImsUserInfo", info);
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
        // Returns only once the name view has text, which means the fetched user has been shown;
        // tests can then read fields without racing the fetch.
        Host.waitFor(() -> ((TextView) activity.findViewById(R.id.text_user_name)).length() > 0);
        return activity;
    }

    @Test
    public void showsTheUserFetchedFromTheServer() {
        UserInfoActivity activity = open(102);
        assertEquals("李四", ((TextView) activity.findViewById(R.id.text_user_name)).getText().toString());
        TextView theme = activity.findViewById(R.id.text_user_theme);
        assertEquals("科技专家", theme.getText().toString());
        assertEquals(View.VISIBLE, theme.getVisibility());
    }

    @Test
    public void theSwitchesKeepTheirStateThroughRongIM() {
        UserInfoActivity activity = open(102);
        // Pending main-looper work runs first, so the stored switch state is already applied
        // before the test toggles the switches.
        Host.idle();
        ((Switch) activity.findViewById(R.id.checkbox_top)).setChecked(true);
        ((Switch) activity.findViewById(R.id.checkbox_ingnore)).setChecked(true);
        // Each reopen builds a new activity, which must read the state back; turning the switches
        // on and then off shows that both values persist and that neither is just a default.
        UserInfoActivity again = open(102);
        Host.idle();
        assertTrue(((Switch) again.findViewById(R.id.checkbox_top)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.checkbox_ingnore)).isChecked());
        ((Switch) again.findViewById(R.id.checkbox_top)).setChecked(false);
        ((Switch) again.findViewById(R.id.checkbox_ingnore)).setChecked(false);
        UserInfoActivity third = open(102);
        Host.idle();
        assertFalse(((Switch) third.findViewById(R.id.checkbox_top)).isChecked());
        assertFalse(((Switch) third.findViewById(R.id.checkbox_ingnore)).isChecked());
    }

    @Test
    public void clearsTheHistory() {
        UserInfoActivity activity = open(102);
        activity.findViewById(R.id.layout_clean_log).performClick();
        // The clean row asks for confirmation first, and only the positive button clears the
        // history.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast comes asynchronously, so the test waits for it instead of asserting straight
        // away.
        Host.waitFor(() -> "聊天记录已清空".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void addFriendRefusesYourselfAndAFriendAndSendsARequest() {
        // User 101 is the logged-in user and 102 is a friend, so both are refused with a toast and
        // no dialog opens.
        open(101).findViewById(R.id.text_add_friend).performClick();
        assertEquals("不能加自己为好友！", ShadowToast.getTextOfLatestToast());
        open(102).findViewById(R.id.text_add_friend).performClick();
        assertEquals("你与对方已是好友", ShadowToast.getTextOfLatestToast());

        open(103).findViewById(R.id.text_add_friend).performClick();
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(note).getView()).setText("我是张三");
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Once the request is sent, the latest dialog is a second alert whose message confirms it.
        assertEquals("已发送好友请求", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Polls the packets the stub has queued for user 103 until the first one is an ADD_FRIEND
        // from 101 that carries the typed note.
        Host.waitFor(() -> {
            List<Map<String, String>> packets = server.im.take(103);
            return !packets.isEmpty() && packets.get(0).get("cmd").equals("ADD_FRIEND")
                    && packets.get(0).get("from").equals("101") && packets.get(0).get("note").equals("我是张三");
        });
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theQrCardShowsAQrCodeOfTheUser() throws Exception {
        UserInfoActivity activity = open(102);
        activity.findViewById(R.id.text_qr_card).performClick();
        // The root view of the image is taken as the card, so its other views can be looked up
        // from it.
        View card = ShadowDialog.getLatestDialog().findViewById(R.id.image_group).getRootView();
        assertEquals("昵称：李四", ((TextView) card.findViewById(R.id.arrowimage_number)).getText().toString());
        Bitmap code = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.image_group)).getDrawable()).getBitmap();
        // The ARGB pixels are copied out, then turned into luminance, binarised and decoded with
        // the ZXing reader.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        assertEquals("http://app.example/?userid=102", text);
        // Showing the card also writes the code to a bitmap file under CMTool.PIC_DIR, named after
        // the user id.
        assertTrue(new File(CMTool.PIC_DIR + "/user/102-scan.bmp").exists());
    }

    @Test
    public void theOtherRowsOpenTheChatTheLogTheExpertAndTheConversation() {
        UserInfoActivity activity = open(102);
        activity.findViewById(R.id.text_chat_log).performClick();
        // The chat log is started for a result, so it is read with the for-result getter, and it
        // gets the fetched user with his nickname.
        Intent log = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ShowUserChatLogActivity.class.getName(), log.getComponent().getClassName());
        assertEquals("李四", log.<ImsUserInfo>getParcelableExtra("cn.evvomex.ImsUserInfo").m_szNickName);

        activity.findViewById(R.id.text_contact).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserChatActivity.class.getName(), chat.getComponent().getClassName());

        activity.findViewById(R.id.text_expert).performClick();
        Intent expert = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExpertViewActivity.class.getName(), expert.getComponent().getClassName());
        assertEquals(102, expert.getLongExtra("userid", 0));

        activity.findViewById(R.id.text_start_chat).performClick();
        Intent conversation = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals("102", conversation.getData().getQueryParameter("targetId"));
        // Starting the conversation also finishes the profile screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theContactRowOfAStrangerFetchesHimFromTheServer() {
        UserInfoActivity activity = open(103);
        activity.findViewById(R.id.layout_log).performClick();
        // The log row passes the id as a string extra named TargetId.
        assertEquals("103", shadowOf(activity).getNextStartedActivity().getStringExtra("TargetId"));
        activity.findViewById(R.id.text_contact).performClick();
        // For a stranger the contact row first fetches the user from the server, so the chat
        // screen starts only later.
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("王五", chat.<ImsUserInfo>getParcelableExtra("cn.evvomex.ImsUserInfo").m_szNickName);
    }

    @Test
    public void showsTheUsersNewNicknameAndClosesWhenHeRemovesYou() {
        UserInfoActivity activity = open(102);
        // A SET_USERINFO pushed for 102 updates the shown name while the screen is open.
        server.im.send(102, Host.packet("XNS_IM", "SET_USERINFO", "nickname", "李老四"));
        Host.waitFor(() -> ((TextView) activity.findViewById(R.id.text_user_name)).getText().toString().equals("李老四"));
        // A DELETE_FRIEND naming 101 closes the screen and drops the friendship on the client.
        server.im.send(102, Host.packet("XNS_IM", "DELETE_FRIEND", "userid", "101"));
        Host.waitFor(activity::isFinishing);
        assertFalse(app.m_IMCImpl.IsMyFriend(102));
    }

    @Test
    public void startsAGroupChatWithTheUserAndCloses() {
        UserInfoActivity activity = open(102);
        activity.findViewById(R.id.text_group_chat).performClick();
        FastCreateGroupActivity create = Robolectric.buildActivity(FastCreateGroupActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // Tapping confirm with an empty name only shows a toast and creates nothing.
        create.findViewById(R.id.base_right1).performClick();
        assertEquals("请输入群名称", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.edit_group_name)).setText("项目讨论");
        create.findViewById(R.id.base_right1).performClick();
        // Creating the group finishes both the create screen and the profile screen.
        Host.waitFor(() -> create.isFinishing() && activity.isFinishing());
        // The stub gives the new group the id 2021; zhangsan is its creator and 102 is a member.
        assertEquals("项目讨论", server.groups.group("2021").get("groupname"));
        assertEquals("creator", server.groups.member("2021", 101).get("membertype"));
        assertNotNull(server.groups.member("2021", 102));
        // The client learns the new group too, though possibly after the screens close, hence the
        // wait.
        Host.waitFor(() -> app.GetGroupInfo(2021) != null);
    }
}
