/*
 * Robolectric tests drive the group chat screen for group 2001 against a stub server. User 101 is
 * logged in and member 102 plays the other side: packets the screen sends are collected from the
 * stub's IM queue for 102, and packets from 102 are injected through server.groups.send. setUp
 * waits until member 102 is known locally, and open waits for the first page of ten history rows,
 * so each test starts from a loaded chat. The public static helpers for rows, sending, scrolling,
 * emoticons, pictures, red packets and long-press menus are also used by the one-to-one chat
 * tests, since both screens share view ids. Results are checked in the list adapter, in the local
 * DBMgr tables and on the stub server.
 */
package cn.evvomex.activity.contacts.group;

import static cn.evvomex.activity.homePage.training.MyOnlineTrainingPayTypeActivityTest.payPassword;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.db.DBMgr;
import cn.evvomex.host.Host;
import cn.evvomex.stub.StubServer;
import cn.evvomex.activity.contacts.redbag.PayTypeActivity;
import cn.evvomex.activity.contacts.user.UserChatActivityTest;
import cn.evvomex.activity.contacts.user.UserChatActivityTest.MediaProvider;
import cn.evvomex.activity.contacts.redbag.RedbagDetailListActivity;
import cn.evvomex.activity.toDo.SelectMemberActivity;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.model.ImsGroupMessage;
import cn.evvomex.utils.CMTool;
import cn.evvomex.utils.impl.SetMgr;

import javax.imageio.ImageIO;

import okhttp3.RequestBody;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GroupChatActivityTest {

    /** A few silent AMR frames, as the microphone would record them. */
    public static final byte[] AMR = "#!AMR\n|||||||||||".getBytes();

    private StubServer server;
    private MyApplication app;
    /**
     * Collects every packet user 102 has received in this test, so peerReceives(n) indexes them in
     * arrival order across calls.
     */
    private final List<Map<String, String>> peer = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        app = Host.login("zhangsan", "123456");
        // Every test then opens the chat with member 102 already in the local member table.
        Host.waitFor(() -> app.GetGroupMemberItem(2001, 102) != null);
    }

    /**
     * Returns only once the adapter has at least ten rows, the first history page.
     */
    static GroupChatActivity open(MyApplication app) {
        Intent intent = new Intent(app, GroupChatActivity.class).putExtra("groupid", 2001L);
        GroupChatActivity activity = Robolectric.buildActivity(GroupChatActivity.class, intent).setup().get();
        Host.waitFor(() -> count(activity) >= 10);
        return activity;
    }

    /** A message from the member lisi (102) to the group, as his app sends it. */
    static Map<String, String> message(String text) {
        // The time field is stamped when the packet is built; the voice test reuses it to find the
        // downloaded file.
        Map<String, String> packet = new LinkedHashMap<>();
        packet.put("xns", "XNS_GROUP");
        packet.put("cmd", "GROUP_MSG");
        packet.put("groupid", "2001");
        packet.put("fromname", "李四");
        packet.put("time", String.valueOf(CMTool.getUnixTime()));
        packet.put("message", text);
        return packet;
    }

    /**
     * Keeps taking 102's queue into peer until it holds at least n packets and returns the whole
     * list, so get(n - 1) is the nth packet; peerReceives(2).get(1) is the second.
     */
    private List<Map<String, String>> peerReceives(int n) {
        Host.waitFor(() -> {
            peer.addAll(server.im.take(102));
            return peer.size() >= n;
        });
        return peer;
    }

    // these chat helpers serve UserChatActivityTest too: both chat screens have the same list, row and input ids
    public static int count(Activity activity) {
        // view41 is the chat list; the adapter count includes rows that are not laid out yet.
        return ((ListView) activity.findViewById(R.id.view41)).getAdapter().getCount();
    }

    public static View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.view41);
        // A negative position counts from the end: with 10 rows, -1 becomes 9. getView with a null
        // convertView builds a fresh row from the adapter's current data, so it shows updates
        // without waiting for layout.
        return list.getAdapter().getView(position < 0 ? count(activity) + position : position, null, list);
    }

    public static String text(Activity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.rl_move_friend)).getText().toString();
    }

    public static void send(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.View61)).setText(text);
        // The send button sends whatever the EditText holds, set just above.
        activity.findViewById(R.id.arrowimage_signup_telephone).performClick();
    }

    /** The user scrolls the chat's list to the top and lets it rest there (which asks for an older page). */
    public static void scrollToTop(Activity activity) throws ReflectiveOperationException {
        ListView list = activity.findViewById(R.id.view41);
        // setSelection does not report a scroll state change, so the list's private scroll
        // listener, the one the activity installed, is read by reflection and told directly that
        // the list came to rest.
        Field listener = AbsListView.class.getDeclaredField("mOnScrollListener");
        listener.setAccessible(true);
        list.setSelection(0); // the user scrolls to the top; the frame lays the list out there
        // Runs the pending layout so the list really sits at the top when the listener is called.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((AbsListView.OnScrollListener) listener.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Opens the emoticon panel twice (it keeps its three pages) and returns its first page. */
    public static GridView emoticonPage(Activity activity) {
        // Each pass first closes the panel if it is showing, then opens the "+" area and the
        // emoticon tab, so both passes start from the same closed state.
        for (int i = 0; i < 2; i++) {
            if (activity.findViewById(R.id.View71).getVisibility() == View.VISIBLE) {
                activity.findViewById(R.id.view5).performClick();
            }
            activity.findViewById(R.id.view5).performClick();
            activity.findViewById(R.id.cmbkb_tvNote).performClick();
        }
        ViewPager pager = activity.findViewById(R.id.text_gender);
        assertEquals(3, pager.getAdapter().getCount());
        // Lets the pager lay out its pages so child 0 exists.
        Host.idle();
        return (GridView) pager.getChildAt(0);
    }

    public static File png(File file) throws Exception {
        // Parent folders are made first so the write can open the file; the 40x30 RGB image is
        // left all black.
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Taps "+" and then 红包 in a chat and runs the red-packet screen that starts. */
    public static Activity redbag(Activity chat) throws ClassNotFoundException {
        chat.findViewById(R.id.view5).performClick();
        chat.findViewById(R.id.edit_cmbinput).performClick();
        // The red-packet screen's class is taken from the started intent and loaded by name, so
        // whatever screen the chat starts is the one built.
        Intent intent = shadowOf(chat).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Fills in the red-packet screen, pays from the wallet with the pay password and waits for the screen to close. */
    public static void grant(Activity screen, String money, String remark) {
        ((EditText) screen.findViewById(R.id.edit_money)).setText(money);
        ((EditText) screen.findViewById(R.id.edit_remark)).setText(remark);
        // Tapping grant starts the payment screen rather than paying; that screen is built from
        // the started intent.
        screen.findViewById(R.id.btn_grant).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        PayTypeActivity pay = Robolectric.buildActivity(PayTypeActivity.class, intent).setup().get();
        // Waits until the balance text is no longer 0.00, that is, until the wallet reply has been
        // shown.
        Host.waitFor(() -> !"0.00".equals(((TextView) pay.findViewById(R.id.text_balance)).getText().toString()));
        pay.findViewById(R.id.btn_pay).performClick();
        // payPassword returns the password dialog the pay button opened; 666666 is entered there
        // as the pay password.
        Dialog dialog = payPassword();
        ((EditText) dialog.findViewById(R.id.edit_content)).setText("666666");
        dialog.findViewById(R.id.button_confirm).performClick();
        // Returns only after the red-packet screen has finished.
        Host.waitFor(screen::isFinishing);
    }

    /** Another user's app opens a red packet: the server's "ret", and the money caught. */
    public static String catchAs(String user, String password, String redId, long groupId) throws Exception {
        // Logs in over HTTP as the other account to get that account's own session id, separate
        // from the app's session.
        Object session = ((Map<?, ?>) UtilHttpRequest.getIUserResource().Login(user, password).execute().body()).get("sessionid");
        Map<?, ?> reply = (Map<?, ?>) UtilHttpRequest.getIRedbagResource().CatchRedbag((String) session, user,
                Long.parseLong(redId), 0, groupId).execute().body();
        // The result is ret alone, or ret, a space and money when the reply has a money field,
        // e.g. "ok 500".
        return reply.get("ret") + (reply.containsKey("money") ? " " + reply.get("money") : "");
    }

    @Test
    public void opensWithTheGroupHistoryAndLoadsOlderPagesAtTheTop() throws Exception {
        GroupChatActivity activity = open(app);
        assertEquals("创业交流群", ((TextView) activity.findViewById(R.id.base_title)).getText().toString());
        assertEquals(10, count(activity));
        assertEquals("群消息12", text(activity, 9));
        // Row 8 comes from member 102, whose name shows on the row.
        assertEquals("李四", ((TextView) row(activity, 8).findViewById(R.id.find_service)).getText().toString());

        scrollToTop(activity);
        // Scrolling to the top loads the older page, so two more rows arrive and the oldest
        // message is now first.
        Host.waitFor(() -> count(activity) == 12);
        assertEquals("群消息1", text(activity, 0));
        // Local storage still holds only ten messages, so the page fetched on scroll is shown
        // without being stored.
        assertEquals(10, DBMgr.GetGroupMsg(101, 2001, 0, 20).size());
    }

    @Test
    public void sendsATextTheOtherMemberReceivesAndThatTurnsSentOnItsAck() {
        GroupChatActivity activity = open(app);
        send(activity, "大家好");
        assertEquals("大家好", text(activity, -1));
        // btn_import shows while the message waits for its ack and goes once the server
        // acknowledges it; the stored message then carries the msgid the peer received as its UID.
        assertEquals(View.VISIBLE, row(activity, -1).findViewById(R.id.btn_import).getVisibility());
        Map<String, String> received = peerReceives(1).get(0);
        assertEquals("大家好", received.get("message"));
        assertEquals("2001", received.get("groupid"));
        Host.waitFor(() -> row(activity, -1).findViewById(R.id.btn_import).getVisibility() == View.GONE);
        assertEquals(received.get("msgid"), DBMgr.GetGroupMsg(101, 2001, 0, 1).get(0).m_szUID);
    }

    @Test
    public void receivesAMembersMessageLive() {
        GroupChatActivity activity = open(app);
        // Sent as member 102; while the chat is open, the group's unread count stays 0 and the
        // message is stored locally.
        server.groups.send(102, message("欢迎新朋友"));
        Host.waitFor(() -> text(activity, -1).equals("欢迎新朋友"));
        assertEquals(0, app.m_GroupMgrImpl.GetGroupMessage(2001).m_nMessageCount);
        assertEquals("欢迎新朋友", DBMgr.GetGroupMsg(101, 2001, 0, 1).get(0).m_szMessage);
    }

    @Test
    public void sendsAVoiceMessageAndPlaysAMembersVoiceFetchedFromTheServer() throws Exception {
        GroupChatActivity activity = open(app);
        ((View) activity.findViewById(R.id.rl_theme).getParent()).findViewById(R.id.view51).performClick();
        // The voice toggle, found inside rl_theme's parent, switches the input to voice; View6 is
        // the hold-to-talk button.
        View talk = activity.findViewById(R.id.View6);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The recording is read from temp.amr in CMTool.RECORD_DIR, written here while the button
        // is held.
        Files.write(new File(CMTool.RECORD_DIR, "temp.amr").toPath(), AMR);
        // A two-second hold gives the 2" shown on the bubble and the audiocount of 2 sent to the
        // peer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals("2\"", text(activity, -1));
        assertEquals("2", peerReceives(1).get(0).get("audiocount"));

        Map<String, String> voice = message("语音");
        voice.put("audiocount", "3");
        // Incoming voice carries the audio base64-encoded in data and its length in seconds in
        // audiocount.
        voice.put("data", Base64.encodeToString(AMR, Base64.NO_WRAP));
        server.groups.send(102, voice);
        Host.waitFor(() -> text(activity, -1).equals("3\""));
        // The downloaded voice is saved under a name built from the group id, the sender id and
        // the packet's time.
        File file = new File(CMTool.RECORD_DIR, "g2001-102-" + voice.get("time") + ".amr");
        // ShadowMediaPlayer needs media info registered for a data source before it can prepare
        // it; 3000 ms matches the three seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        row(activity, -1).findViewById(R.id.view81).performClick();
        // The file is written only after the tap, so the audio is fetched when played.
        Host.waitFor(file::exists);
        assertTrue(Arrays.equals(AMR, Files.readAllBytes(file.toPath())));
        // m_mediaPlayer is private, so it is read by reflection to check that playback started.
        Field player = GroupChatActivity.class.getDeclaredField("m_mediaPlayer");
        player.setAccessible(true);
        assertTrue(((MediaPlayer) player.get(activity)).isPlaying());
        assertEquals("3\"", text(activity, -1)); // a tap leaves the bubble's text as it was
        // Advances past the 3000 ms clip so playback completes before the test ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @Test
    public void sendsACameraPhotoShownAsAPicture() throws Exception {
        GroupChatActivity activity = open(app);
        // The camera path needs external storage to report as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.findViewById(R.id.view5).performClick();
        activity.findViewById(R.id.cmbkb_tvLabel).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The photo goes to whatever file URI the screen put in EXTRA_OUTPUT; a PNG is written
        // there before the OK result is delivered.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        png(photo);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Map<String, String> received = peerReceives(1).get(0);
        assertEquals("1", received.get("bmpcount"));
        assertEquals("/:<bo", received.get("message"));
        // Waits for the eleventh row and its ack; view9 is the row's picture area.
        Host.waitFor(() -> count(activity) == 11 && row(activity, -1).findViewById(R.id.btn_import).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, row(activity, -1).findViewById(R.id.view9).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures are really decoded
    public void albumPicturesGoUpThoughOneOfThemCannotBeRead() throws Exception {
        // Native graphics mode really decodes pictures, so b.png, which holds only text, cannot be
        // read while a.png can.
        File dcim = app.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        File broken = new File(dcim, "b.png");
        Files.write(broken.toPath(), "no picture".getBytes());
        // MediaProvider.PATHS is static and shared with UserChatActivityTest, so it is cleared
        // before the album is filled.
        MediaProvider.PATHS.clear();
        MediaProvider.PATHS.add(png(new File(dcim, "a.png")).getPath());
        MediaProvider.PATHS.add(broken.getPath());
        UserChatActivityTest.sendFromAlbum(open(app));
        // Only the readable picture goes up, and a toast reports the other one.
        assertEquals("1", peerReceives(1).get(0).get("bmpcount"));
        assertEquals("图片过大，无法发送", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aChatOpenedWithoutItsGroupTakesNoMessages() {
        Intent intent = new Intent(app, GroupChatActivity.class).putExtra("groupid", 2004L); // not his group
        // Built without open, which would wait for history rows this screen never loads.
        GroupChatActivity activity = Robolectric.buildActivity(GroupChatActivity.class, intent).setup().get();
        assertEquals("获取群信息失败", ShadowToast.getTextOfLatestToast());
        server.groups.send(102, message("欢迎新朋友")); // to his group 2001
        Host.waitFor(() -> app.m_GroupMgrImpl.GetGroupMessage(2001) != null
                && "欢迎新朋友".equals(app.m_GroupMgrImpl.GetGroupMessage(2001).m_imsGroupMessageItem.m_szMessage));
        assertEquals(View.GONE, activity.findViewById(R.id.base_right1_image).getVisibility()); // no details to open
    }

    @Test
    public void anEmoticonGoesIntoTheInputAndIsSent() {
        GroupChatActivity activity = open(app);
        GridView page = emoticonPage(activity);
        // Clicks position 1 of the first page; the input shows one form and the sent message
        // carries another, as the two assertions fix.
        page.performItemClick(null, 1, 1);
        assertEquals("&&$&撇嘴&$&&", ((EditText) activity.findViewById(R.id.View61)).getText().toString());
        activity.findViewById(R.id.arrowimage_signup_telephone).performClick();
        assertEquals("/:01", peerReceives(1).get(0).get("message"));
    }

    /**
     * The row is found by child index, position minus the first visible position, so it must be
     * laid out; idle runs the pending layout first. Long-pressing the bubble opens a popup, whose
     * item is clicked, and the popup content is returned.
     */
    public static View popup(Activity activity, int position, int item) {
        ListView list = activity.findViewById(R.id.view41);
        Host.idle();
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.view81).performLongClick();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        content.findViewById(item).performClick();
        return content;
    }

    /** Forwards a row by its long-press menu to a friend (by his place in the friend list) and returns the chooser. */
    public static SelectMemberActivity forward(Activity chat, int position, int friend) {
        ((ListView) chat.findViewById(R.id.view41)).setSelection(position);
        // popup needs the row on screen, so the list is first scrolled to it.
        popup(chat, position, R.id.gl_choose_default);
        Host.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null); // a picture's address is asked first
        // Builds the chooser from the started intent and picks the friend at list index friend.
        SelectMemberActivity select = Robolectric.buildActivity(SelectMemberActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        ((ListView) select.findViewById(R.id.list_member)).performItemClick(null, friend, friend);
        return select;
    }

    public static void clickText(View view, String text) {
        // Walks the view tree depth first and clicks each TextView whose text equals the given
        // one.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            view.performClick();
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                clickText(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    @Test
    public void copiesForwardsAndDeletesByLongPress() throws Exception {
        GroupChatActivity activity = open(app);
        ((ListView) activity.findViewById(R.id.view41)).setSelection(0);
        // Row 0 is the oldest message of the first page.
        popup(activity, 0, R.id.rl_gold_type);
        assertEquals("群消息3", ((ClipboardManager) app.getSystemService(Activity.CLIPBOARD_SERVICE)).getText().toString());

        // Forwarding starts SelectMemberActivity with the message as the groupmessage parcelable
        // extra.
        popup(activity, 0, R.id.gl_choose_default);
        Intent forward = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectMemberActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals("群消息3", ((ImsGroupMessage) forward.getParcelableExtra("groupmessage")).m_szMessage);

        popup(activity, 0, R.id.layout_mail);
        // Clicks the confirm dialog's 删除 button, found by its text.
        clickText(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), "删除");
        assertEquals(9, count(activity));
        Host.waitFor(() -> DBMgr.GetGroupMsg(101, 2001, 0, 20).size() == 9);
        // Fetched straight from the server, the group history then has 11 entries.
        List<?> history = (List<?>) UtilHttpRequest.getIContactsResource().FetchGroupLeaveWord(101, 2001, 0, 20, "").execute().body();
        assertEquals(11, history.size());
    }

    @Test
    public void forwardsAMembersPictureToAFriend() throws Exception {
        // Uploaded first so the stub holds p.png for the picture message that names it in
        // resources.
        File picture = png(new File(CMTool.PIC_DIR, "p.png"));
        UtilHttpRequest.getIContactsResource().UploadChatImage(MyApplication.m_szSessionId, "p.png",
                RequestBody.create(null, Files.readAllBytes(picture.toPath()))).execute();
        GroupChatActivity activity = open(app);
        server.groups.send(102, Host.packet("XNS_GROUP", "GROUP_MSG", "groupid", "2001", "fromname", "李四",
                "time", String.valueOf(CMTool.getUnixTime()), "message", "/:<bo", "bmpcount", "1", "resources", "p.png"));
        Host.waitFor(() -> count(activity) == 11);
        // Row 10 is the incoming picture; it is forwarded to the friend at index 0.
        forward(activity, 10, 0);
        // The forward reaches 102 as a one-to-one MESSAGE whose httpdata holds a ChatImage
        // address.
        Host.waitFor(() -> server.im.take(102).stream().anyMatch(p -> "MESSAGE".equals(p.get("cmd"))
                && p.get("message").equals("/:<bo>") && p.get("httpdata").contains("/ChatImage?")));
    }

    @Test
    public void aFailedMessageIsSentAgainByItsErrorIcon() {
        ImsGroupMessage failed = new ImsGroupMessage();
        failed.m_ulGroupID = 2001;
        failed.m_ulFromUserID = 101;
        failed.m_ulTime = CMTool.getUnixTime() - 60;
        failed.m_szMessage = "还在吗";
        failed.m_ulMessageStatus = 1; // never acknowledged
        DBMgr.InsertGroupMsg(101, failed);
        Intent intent = new Intent(app, GroupChatActivity.class).putExtra("groupid", 2001L);
        // Built directly, since open would wait for ten rows and this chat has only the one stored
        // message.
        GroupChatActivity activity = Robolectric.buildActivity(GroupChatActivity.class, intent).setup().get();
        View error = row(activity, 0).findViewById(R.id.rl_no_friend);
        assertEquals(View.VISIBLE, error.getVisibility());
        error.performClick();
        assertEquals("还在吗", peerReceives(1).get(0).get("message"));
        // Resending updates the same row instead of adding one, and the database still holds a
        // single message.
        assertEquals(1, count(activity));
        Host.waitFor(() -> row(activity, 0).findViewById(R.id.btn_import).getVisibility() == View.GONE
                && row(activity, 0).findViewById(R.id.rl_no_friend).getVisibility() == View.GONE);
        assertEquals(1, DBMgr.GetGroupMsg(101, 2001, 0, 20).size());
    }

    @Test
    public void opensARedPacketOkThenExist() {
        GroupChatActivity activity = open(app);
        Map<String, String> red = message("红包");
        red.put("redid", "9101");
        // redmoney is in cents: 1999 is shown as 19.99 元.
        red.put("redmoney", "1999");
        red.put("remark", "恭喜发财");
        server.groups.send(102, red);
        // rl_clear_chat is the row's red-packet view; it becomes visible once the packet is shown.
        Host.waitFor(() -> row(activity, -1).findViewById(R.id.rl_clear_chat).getVisibility() == View.VISIBLE);
        row(activity, -1).findViewById(R.id.rl_clear_chat).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.text_contactname) != null);
        assertEquals("19.99 元", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_contactname)).getText().toString());

        SetMgr.PutBoolean("9101101", false); // only the server knows it was opened
        // On this tap the server reports the packet as already opened, so the detail list starts
        // with money 19.99.
        row(activity, -1).findViewById(R.id.rl_clear_chat).performClick();
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(RedbagDetailListActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("19.99", detail.getStringExtra("money"));
    }

    @Test
    public void sendsARedPacketOfTwoSharesThatTwoOtherMembersCatch() throws Exception {
        // Member 103 joins before the chat opens, so the red packet has two other members to catch
        // it.
        UtilHttpRequest.getIGroupResource().addGroupMember(2001, "", "103").execute(); // wangwu joins
        Host.waitFor(() -> app.GetGroupMemberItem(2001, 103) != null);
        GroupChatActivity activity = open(app);
        Activity screen = redbag(activity);
        ((EditText) screen.findViewById(R.id.edit_count)).setText("2");
        // Ten in two shares: the packet carries redmoney 1000, and each catch returns 500.
        grant(screen, "10", "大吉大利");
        assertEquals("大吉大利", ((TextView) row(activity, -1).findViewById(R.id.item_scroll_title)).getText().toString());
        Map<String, String> red = peerReceives(2).get(1); // after wangwu's member item
        assertEquals("1000 大吉大利", red.get("redmoney") + " " + red.get("remark"));
        // The locally stored message keeps the red-packet id the peer received.
        assertEquals(red.get("redid"), "" + DBMgr.GetGroupMsg(101, 2001, 0, 1).get(0).m_ulRedenvelopeID);

        assertEquals("ok 500", catchAs("lisi", "654321", red.get("redid"), 2001));
        assertEquals("ok 500", catchAs("wangwu", "111111", red.get("redid"), 2001));
        // With both shares taken, the sender's own tap shows the all-caught message.
        row(activity, -1).findViewById(R.id.rl_clear_chat).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.text_contactname) != null);
        assertEquals("来晚一步，红包被领完了", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_contactname)).getText().toString());
    }

    @Test
    public void theTitleImageOpensTheGroupDetailsWhereADissolveClosesTheChat() {
        GroupChatActivity activity = open(app);
        // The details screen is started for a result, so its result code reaches the chat.
        activity.findViewById(R.id.base_right1_image).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GroupInfosActivity.class.getName(), intent.getComponent().getClassName());
        GroupInfosActivity details = Robolectric.buildActivity(GroupInfosActivity.class, intent).setup().get();
        // Tapping gridview asks to dissolve the group; confirming removes it on the server and
        // locally, the details screen finishes with 333 and the chat closes as well.
        details.findViewById(R.id.gridview).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> details.isFinishing() && activity.isFinishing());
        assertEquals(333, shadowOf(details).getResultCode());
        assertEquals(null, server.groups.group("2001"));
        assertEquals(null, app.GetGroupInfo(2001));
    }
}
