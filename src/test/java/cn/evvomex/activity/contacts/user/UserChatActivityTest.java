/*
 * Tests the one-to-one chat screen between user 101 and friend 102 against the stub server's IM
 * channel. setUp logs in and waits for 102 to be a friend. open builds the chat from 102's user
 * info and waits for the first page. Messages from the peer are built by message and pushed with
 * server.im.send. Messages the app sends are drained from server.im.take into the peer list by
 * peerReceives, so a count always runs from the start of the test. Most view helpers come from
 * GroupChatActivityTest. MediaProvider serves the album's pictures from PATHS, and sendFromAlbum
 * walks the album flow from the chat's panel to the returned result.
 */
package cn.evvomex.activity.contacts.user;

import static cn.evvomex.activity.contacts.group.GroupChatActivityTest.AMR;
import static cn.evvomex.activity.contacts.group.GroupChatActivityTest.catchAs;
import static cn.evvomex.activity.contacts.group.GroupChatActivityTest.clickText;
import static cn.evvomex.activity.contacts.group.GroupChatActivityTest.count;
import static cn.evvomex.activity.contacts.group.GroupChatActivityTest.emoticonPage;
import static cn.evvomex.activity.contacts.group.GroupChatActivityTest.forward;
import static cn.evvomex.activity.contacts.group.GroupChatActivityTest.png;
import static cn.evvomex.activity.contacts.group.GroupChatActivityTest.grant;
import static cn.evvomex.activity.contacts.group.GroupChatActivityTest.popup;
import static cn.evvomex.activity.contacts.group.GroupChatActivityTest.redbag;
import static cn.evvomex.activity.contacts.group.GroupChatActivityTest.row;
import static cn.evvomex.activity.contacts.group.GroupChatActivityTest.scrollToTop;
import static cn.evvomex.activity.contacts.group.GroupChatActivityTest.send;
import static cn.evvomex.activity.contacts.group.GroupChatActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.activity.contacts.redbag.RedbagDetailListActivity;
import cn.evvomex.activity.toDo.SelectMemberActivity;
import cn.evvomex.common.http.UtilHttpRequest;
import cn.evvomex.db.DBMgr;
import cn.evvomex.host.Host;
import cn.evvomex.model.ImsMessage;
import cn.evvomex.stub.StubServer;
import cn.evvomex.utils.CMTool;
import cn.evvomex.utils.impl.SetMgr;
import cn.evvomex.view.localalbum.ui.LocalAlbum;

@RunWith(RobolectricTestRunner.class)
public class UserChatActivityTest {

    private StubServer server;
    private MyApplication app;
    /**
     * Collects every message the peer receives during one test. peerReceives only appends to it,
     * so a later call asking for 3 includes the earlier 2.
     */
    private final List<Map<String, String>> peer = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        app = Host.login("zhangsan", "123456");
        // The chat is opened with 102's user info, which exists only once the friend list is
        // loaded.
        Host.waitFor(() -> app.m_IMCImpl.IsMyFriend(102));
    }

    static UserChatActivity open(MyApplication app) {
        Intent intent = new Intent(app, UserChatActivity.class);
        intent.putExtra("cn.evvomex.ImsUserInfo", app.GetUserInfo(102));
        UserChatActivity activity = Robolectric.buildActivity(UserChatActivity.class, intent).setup().get();
        // Waits for the first page of history. The >= leaves room for rows that arrive after it.
        Host.waitFor(() -> count(activity) >= 10);
        return activity;
    }

    /** A message from the peer (102) to the app's user, as the peer's app sends it. */
    static Map<String, String> message(String text) {
        // LinkedHashMap keeps the attributes in the order they are put.
        Map<String, String> packet = new LinkedHashMap<>();
        packet.put("xns", "XNS_IM");
        packet.put("cmd", "MESSAGE");
        packet.put("to", "101");
        // The voice test reuses this time to find the file name the app saves a received voice
        // under.
        packet.put("time", String.valueOf(CMTool.getUnixTime()));
        packet.put("message", text);
        return packet;
    }

    /** Waits until the peer (102) has received n more messages from the app's user. */
    private List<Map<String, String>> peerReceives(int n) {
        Host.waitFor(() -> {
            // take drains what the server queued for 102, so each packet is added once.
            peer.addAll(server.im.take(102));
            return peer.size() >= n;
        });
        return peer;
    }

    @Test
    public void opensWithHistoryFromTheServerThenTheLocalStoreAndLoadsOlderPagesAtTheTop() throws Exception {
        UserChatActivity activity = open(app);
        assertEquals(10, count(activity));
        assertEquals("在政务中心二楼", text(activity, 9));
        assertEquals("李四", ((TextView) activity.findViewById(R.id.base_title)).getText().toString());

        // Scrolling to the top loads the older page: twelve rows, starting with 你好.
        scrollToTop(activity);
        Host.waitFor(() -> count(activity) == 12);
        assertEquals("你好", text(activity, 0));

        // the server forgets the history; the local store still has the newest page
        UtilHttpRequest.getIContactsResource().DeleteUserWord(101, 102).execute();
        // A second screen built from the same intent reads the newest ten from the store, ending
        // with the same last message.
        UserChatActivity again = Robolectric.buildActivity(UserChatActivity.class, activity.getIntent()).setup().get();
        assertEquals(10, count(again));
        assertEquals("在政务中心二楼", text(again, 9));
    }

    @Test
    public void sendsATextThePeerReceivesAndThatTurnsSentOnItsAck() {
        UserChatActivity activity = open(app);
        send(activity, "收到，谢谢");
        // The sent message is the newest row, and btn_import, the sending indicator, shows until
        // the server's ack.
        assertEquals("收到，谢谢", text(activity, -1));
        assertEquals(View.VISIBLE, row(activity, -1).findViewById(R.id.btn_import).getVisibility());
        assertEquals("收到，谢谢", peerReceives(1).get(0).get("message"));
        Host.waitFor(() -> row(activity, -1).findViewById(R.id.btn_import).getVisibility() == View.GONE);
        // rl_no_friend is the error icon, which stays hidden for an acked message.
        assertEquals(View.GONE, row(activity, -1).findViewById(R.id.rl_no_friend).getVisibility());
        // the ack is stored too: reopened, the message shows as sent
        UserChatActivity again = Robolectric.buildActivity(UserChatActivity.class, activity.getIntent()).setup().get();
        assertEquals(View.GONE, row(again, -1).findViewById(R.id.btn_import).getVisibility());
        assertEquals(View.GONE, row(again, -1).findViewById(R.id.rl_no_friend).getVisibility());
    }

    @Test
    public void aTextWithNoAckFailsAfterTenSecondsAndIsSentAgainByItsErrorIcon() throws Exception {
        UserChatActivity activity = open(app);
        server.reset(); // the server loses the session: nothing is delivered, no ack comes
        send(activity, "还在吗");
        // The send fails after ten seconds without an ack. Sleeping eleven and then idling the
        // main looper one more second lets the timeout run.
        Thread.sleep(11_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View error = row(activity, -1).findViewById(R.id.rl_no_friend);
        assertEquals(View.VISIBLE, error.getVisibility());

        // Logging in again restores the session, so the resend can be delivered.
        Host.login("zhangsan", "123456");
        // The error icon resends in the same row, so the count stays at eleven instead of growing.
        error.performClick();
        assertEquals("还在吗", peerReceives(1).get(0).get("message"));
        Host.waitFor(() -> row(activity, -1).findViewById(R.id.rl_no_friend).getVisibility() == View.GONE
                && row(activity, -1).findViewById(R.id.btn_import).getVisibility() == View.GONE);
        assertEquals("还在吗", text(activity, -1));
        assertEquals(11, count(activity));
    }

    @Test
    public void receivesThePeersMessageLive() {
        UserChatActivity activity = open(app);
        server.im.send(102, message("在吗"));
        Host.waitFor(() -> text(activity, -1).equals("在吗"));
        // With the chat open the message counts as read, so 102's unread count stays 0, and it is
        // stored as the newest local entry.
        assertEquals(0, app.m_IMCImpl.GetFriendMessage(102).m_nMessageCount);
        assertEquals("在吗", DBMgr.GetImsMsg(101, 101, 102, 0, 1).get(0).m_szMessage);
    }

    @Test
    public void sendsAVoiceMessageAndPlaysOneFetchedFromTheServer() throws Exception {
        UserChatActivity activity = open(app);
        // The voice toggle sits in the same bar as rl_theme, so it is reached through that view's
        // parent.
        View bar = (View) activity.findViewById(R.id.rl_theme).getParent();
        bar.findViewById(R.id.view51).performClick();
        View talk = activity.findViewById(R.id.View6);
        assertEquals(View.VISIBLE, talk.getVisibility());
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The recording is written while the finger is down. Three seconds of idle time before
        // release give the 3-second length shown on the row and sent as audiocount.
        Files.write(new File(CMTool.RECORD_DIR, "temp.amr").toPath(), AMR);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals("3\"", text(activity, -1));
        Map<String, String> voice = peerReceives(1).get(0);
        assertEquals("3", voice.get("audiocount"));
        // The server keeps the voice by message id, and its decoded data equals the bytes sent.
        Map<?, ?> stored = (Map<?, ?>) UtilHttpRequest.getIContactsResource().FetchChatVoice("user", voice.get("msgid")).execute().body();
        assertTrue(Arrays.equals(AMR, Base64.decode((String) stored.get("ret"), Base64.DEFAULT)));

        Map<String, String> fromPeer = message("对方给您发送了语音");
        fromPeer.put("audiocount", "2");
        // A voice from the peer carries its bytes as unwrapped Base64 and a length of 2.
        fromPeer.put("data", Base64.encodeToString(AMR, Base64.NO_WRAP));
        server.im.send(102, fromPeer);
        Host.waitFor(() -> text(activity, -1).equals("2\""));
        // A received voice is saved as sender-receiver-time.amr in the record directory, using the
        // packet's time.
        File file = new File(CMTool.RECORD_DIR, "102-101-" + fromPeer.get("time") + ".amr");
        // Robolectric's player needs media info for the file before it can play. 2000 ms matches
        // the 2-second length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        row(activity, -1).findViewById(R.id.view81).performClick();
        // The file appears only after the click, which writes it and starts playback.
        Host.waitFor(file::exists);
        assertTrue(Arrays.equals(AMR, Files.readAllBytes(file.toPath())));
        // The player is a private field, read by reflection to check that playback started.
        Field field = UserChatActivity.class.getDeclaredField("m_mediaPlayer");
        field.setAccessible(true);
        assertTrue(((MediaPlayer) field.get(activity)).isPlaying());
        // Idling past the two seconds lets playback run to its end before the test finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** The device's media store, holding the pictures of the album. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Picture paths in order. Each picture's _ID is its index plus one.
         */
        public static final List<String> PATHS = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            for (int i = 0; i < PATHS.size(); i++) {
                // A uri ending in media lists every picture. One ending in an id lists only that
                // picture, so an id of 3 gives the third path.
                if (uri.getLastPathSegment().equals("media") || uri.getLastPathSegment().equals(String.valueOf(i + 1))) {
                    cursor.addRow(new Object[]{i + 1, PATHS.get(i)});
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Picks every picture of the media store in the chat's album and sends them. */
    public static LocalAlbum sendFromAlbum(Activity activity) {
        // Registers MediaProvider under the media store authority, so the album's queries reach
        // it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        activity.findViewById(R.id.view5).performClick();
        activity.findViewById(R.id.cmbkb_tvComplete).performClick();
        // The panel clicks start an activity for a result, and its intent builds the LocalAlbum
        // driven below.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        LocalAlbum album = Robolectric.buildActivity(LocalAlbum.class, request).setup().get();
        GridView grid = album.findViewById(R.id.grid_local_album);
        // Picks one grid position per path, so every picture is chosen.
        for (int i = 0; i < MediaProvider.PATHS.size(); i++) {
            grid.performItemClick(null, i, i);
        }
        album.findViewById(R.id.base_right1).performClick();
        // The album was built apart from the chat, so its result is delivered to the chat here.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        return album;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures are decoded for real
    public void sendsAlbumImagesAndACameraPhoto() throws Exception {
        File dcim = app.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        MediaProvider.PATHS.clear();
        MediaProvider.PATHS.add(png(new File(dcim, "a.png")).getPath());
        MediaProvider.PATHS.add(png(new File(dcim, "b.png")).getPath());
        File broken = new File(dcim, "c.png"); // a picture that cannot be read
        Files.write(broken.toPath(), "no picture".getBytes());
        MediaProvider.PATHS.add(broken.getPath());
        UserChatActivity activity = open(app);
        LocalAlbum album = sendFromAlbum(activity);
        // The grid lists all three paths, including the unreadable one.
        assertEquals(3, ((GridView) album.findViewById(R.id.grid_local_album)).getAdapter().getCount());
        assertTrue(album.isFinishing());
        List<Map<String, String>> images = peerReceives(2); // the two readable ones still go
        assertEquals("图片过大，无法发送", ShadowToast.getTextOfLatestToast());
        // Images go as the /:<bo> marker with a bmpcount of 1.
        assertEquals("/:<bo>", images.get(1).get("message"));
        assertEquals("1", images.get(1).get("bmpcount"));
        // Two image rows join the ten, and view9 on the last one shows its picture.
        Host.waitFor(() -> count(activity) == 12);
        assertEquals(View.VISIBLE, row(activity, -1).findViewById(R.id.view9).getVisibility());

        // The camera entry is driven with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.findViewById(R.id.view5).performClick();
        activity.findViewById(R.id.cmbkb_tvLabel).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test writes the photo itself at the output uri named in the capture intent, then
        // returns RESULT_OK.
        png(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // peer already holds the two album images, so the photo is the third.
        assertEquals("1", peerReceives(3).get(2).get("bmpcount"));
        Host.waitFor(() -> row(activity, -1).findViewById(R.id.btn_import).getVisibility() == View.GONE);
    }

    @Test
    public void anEmoticonGoesInAndOut() {
        UserChatActivity activity = open(app);
        GridView page = emoticonPage(activity);
        EditText input = activity.findViewById(R.id.View61);
        page.performItemClick(null, 0, 0);
        page.performItemClick(null, 1, 1);
        page.performItemClick(null, 20, 20); // the delete key takes the whole last emoticon
        // Clicks 0 and 1 inserted two emoticon markers. The delete key at 20 removed the second
        // one whole, leaving only the first.
        assertEquals("&&$&微笑&$&&", input.getText().toString());
        // 好 goes in front of the emoticon with the cursor right after it, so delete must remove
        // only 好.
        input.setText("好" + input.getText());
        input.setSelection(1);
        page.performItemClick(null, 20, 20); // it takes what is before the cursor
        assertEquals("&&$&微笑&$&&", input.getText().toString());
        activity.findViewById(R.id.arrowimage_signup_telephone).performClick();
        // Sending turns the marker into the /:00 code on the wire.
        assertEquals("/:00", peerReceives(1).get(0).get("message"));

        server.im.send(102, message("/:01好"));
        Host.waitFor(() -> text(activity, -1).endsWith("好"));
        Spanned shown = (Spanned) ((TextView) row(activity, -1).findViewById(R.id.rl_move_friend)).getText();
        // A received /:01 code is shown as exactly one ImageSpan before the text.
        assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
    }

    @Test
    public void copiesForwardsAndDeletesByLongPress() throws Exception {
        UserChatActivity activity = open(app);
        ListView list = activity.findViewById(R.id.view41);
        list.setSelection(0);
        // rl_gold_type is the copy entry: the clipboard then holds row 0's text.
        popup(activity, 0, R.id.rl_gold_type);
        assertEquals("想咨询一下创业补贴", ((ClipboardManager) app.getSystemService(Activity.CLIPBOARD_SERVICE)).getText().toString());

        // gl_choose_default starts SelectMemberActivity, with the message attached as a
        // parcelable.
        popup(activity, 0, R.id.gl_choose_default);
        Intent forward = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectMemberActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals("想咨询一下创业补贴", ((ImsMessage) forward.getParcelableExtra("message")).m_szMessage);

        // layout_mail deletes after the sheet's confirm. Nine rows remain, nine stay in the store,
        // and the server keeps eleven of twelve.
        popup(activity, 0, R.id.layout_mail);
        View sheet = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        clickText(sheet, "删除");
        assertEquals(9, count(activity));
        Host.waitFor(() -> DBMgr.GetImsMsg(101, 101, 102, 0, 20).size() == 9);
        List<?> history = (List<?>) UtilHttpRequest.getIContactsResource().FetchUserLeaveWord(101, 102, 0, 20, "").execute().body();
        assertEquals(11, history.size());
    }

    @Test
    public void forwardsATextToASecondFriendAndToThePeerWhoseOpenChatAndLogShowIt() {
        server.im.send(103, Host.packet("XNS_IM", "ACCEPT_FRIEND", "userid", "101")); // wangwu takes zhangsan's request
        Host.waitFor(() -> app.m_IMCImpl.IsMyFriend(103));
        UserChatActivity activity = open(app);
        // The selector finishes once row 9 is forwarded to the friend at position 1.
        assertTrue(forward(activity, 9, 1).isFinishing()); // the friends in the order they came: 李四, 王五
        Host.waitFor(() -> server.im.take(103).stream().anyMatch(p -> "在政务中心二楼".equals(p.get("message"))));

        // A log opened on the same peer must also take the forwarded copy live, as row 10 after
        // its ten.
        ShowUserChatLogActivity log = ShowUserChatLogActivityTest.open(app);
        Host.waitFor(() -> ShowUserChatLogActivityTest.count(log) == 10);
        // Forwarding row 9 to 102 adds it as row 10 in both the chat and the log, and the peer
        // receives it.
        forward(activity, 9, 0);
        assertEquals("在政务中心二楼", text(activity, 10));
        assertEquals("在政务中心二楼", ShowUserChatLogActivityTest.text(log, 10));
        assertEquals("在政务中心二楼", peerReceives(1).get(0).get("message"));
        Host.waitFor(() -> row(activity, 10).findViewById(R.id.btn_import).getVisibility() == View.GONE);
    }

    @Test
    public void opensARedPacketOkThenExist() {
        UserChatActivity activity = open(app);
        Map<String, String> red = message("红包");
        red.put("redid", "9001");
        red.put("redmoney", "250");
        red.put("remark", "恭喜发财");
        server.im.send(102, red);
        // rl_clear_chat is the red packet bubble, shown once a message with a redid arrives.
        Host.waitFor(() -> row(activity, -1).findViewById(R.id.rl_clear_chat).getVisibility() == View.VISIBLE);
        assertEquals("恭喜发财", ((TextView) row(activity, -1).findViewById(R.id.item_scroll_title)).getText().toString());

        row(activity, -1).findViewById(R.id.rl_clear_chat).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.text_contactname) != null);
        // The opened amount is shown in yuan: redmoney 250 becomes 2.50 元.
        assertEquals("2.50 元", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_contactname)).getText().toString());

        // The opened flag is kept under the red packet id followed by the user id, 9001 then 101.
        // Clearing it sends the next click to the server, which leads to the detail list.
        SetMgr.PutBoolean("9001101", false); // as after a reinstall: only the server knows it was opened
        row(activity, -1).findViewById(R.id.rl_clear_chat).performClick();
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(RedbagDetailListActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets the amount as 2.5.
        assertEquals("2.5", detail.getStringExtra("money"));
    }

    @Test
    public void sendsARedPacketThePeerCatchesOnce() throws Exception {
        UserChatActivity activity = open(app);
        // grant enters 2.53 and the remark on the red packet screen. The packet then carries 253
        // in hundredths.
        grant(redbag(activity), "2.53", "恭喜发财");
        assertEquals("恭喜发财", ((TextView) row(activity, -1).findViewById(R.id.item_scroll_title)).getText().toString());
        Map<String, String> red = peerReceives(1).get(0);
        assertEquals("253 恭喜发财", red.get("redmoney") + " " + red.get("remark"));
        // The stored message keeps the same red packet id the peer received.
        assertEquals(red.get("redid"), "" + DBMgr.GetImsMsg(101, 101, 102, 0, 1).get(0).m_ulRedenvelopeID);
        // The peer catches it once for 253. A second catch answers exist.
        assertEquals("ok 253", catchAs("lisi", "654321", red.get("redid"), 0));
        assertEquals("exist", catchAs("lisi", "654321", red.get("redid"), 0));
    }

    @Test
    public void aRedPacketWithoutAnAmountIsRefused() throws Exception {
        Activity screen = redbag(open(app));
        // An empty amount and 0 are both refused with the same toast, and nothing is started.
        for (String money : new String[]{"", "0"}) {
            ((EditText) screen.findViewById(R.id.edit_money)).setText(money);
            screen.findViewById(R.id.btn_grant).performClick();
            assertEquals("请输入红包金额", ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void theTitleImageOpensTheUserDetails() {
        UserChatActivity activity = open(app);
        // The title image opens UserInfoActivity for a result, carrying 102's info.
        activity.findViewById(R.id.base_right1_image).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(UserInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(102, intent.<cn.evvomex.model.ImsUserInfo>getParcelableExtra("cn.evvomex.ImsUserInfo").m_ulUserID);
    }
}
