/*
 * Drives the group-file local screen under Robolectric against the server from Host.start, with a
 * logged-in user and a small file tree written to external storage before each test. The browsing
 * test walks that tree through the file list and the back key. The upload tests go through the
 * detail screen and feed its started intent back to this screen, so the upload list shows one row
 * per session. They then pause, resume and cancel those rows while checking the server's partial
 * and finished files. A last test checks which pager page an intent's boolean type extra selects.
 */
package cn.evvomex.activity.homePage.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.host.Host;
import cn.evvomex.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GroupFileLocalActivityTest {

    private StubServer m_server;
    private File m_root;
    private ActivityController<GroupFileLocalActivity> m_controller;
    private GroupFileLocalActivity m_activity;

    @Before
    public void setUp() throws Exception {
        // m_server is kept so the upload tests can lock it and read its uploads and groupFiles
        // maps.
        m_server = Host.start();
        Host.login("zhangsan", "123456");
        m_root = Environment.getExternalStorageDirectory();
        // The tree holds a folder with a subfolder and a file, an empty folder, a root file and a
        // dot file. The root listing checked below leaves out the dot file and puts folders before
        // files. It orders them without regard to case: docs comes before Zeta, although 'Z' sorts
        // before 'd' by code point.
        new File(m_root, "docs/sub").mkdirs();
        new File(m_root, "Zeta").mkdirs();
        Files.write(new File(m_root, "docs/plan.txt").toPath(), new byte[10]);
        Files.write(new File(m_root, "alpha.png").toPath(), new byte[3000]);
        Files.write(new File(m_root, ".hidden").toPath(), new byte[1]);
        // Group id 9 is the "9/" prefix on the keys of the server's maps in the upload tests.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupFileLocalActivity.class).putExtra("groupid", 9L);
        m_controller = Robolectric.buildActivity(GroupFileLocalActivity.class, intent).setup();
        m_activity = m_controller.get();
    }

    @After
    public void tearDown() {
        // ends the screen's once-a-second update task
        m_controller.pause().stop().destroy();
    }

    private ListView list(int id) {
        ListView list = m_activity.findViewById(id);
        View root = m_activity.getWindow().getDecorView();
        // Measuring and laying out the whole window at 480x800 makes the ListView create its row
        // views; without it getChildCount would report no rows to read or click.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return list;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        ListView list = list(R.id.list_file);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row shows either the go-back text or a file name, so whichever is visible is
            // collected.
            Host.texts(list.getChildAt(i).findViewById(R.id.text_goback).getVisibility() == View.VISIBLE
                    ? list.getChildAt(i).findViewById(R.id.text_goback) : list.getChildAt(i).findViewById(R.id.text_filename), names);
        }
        return names;
    }

    private void tap(int position) {
        ListView list = list(R.id.list_file);
        // Goes through the list's item-click path, with the row view, position and id all taken
        // from the position.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void browsesFoldersAndOpensAFileForUpload() {
        assertEquals(List.of("docs", "Zeta", "alpha.png"), names());
        tap(0);
        assertEquals(List.of("返回上一级", "sub", "plan.txt"), names());
        assertEquals(new File(m_root, "docs").getPath(), ((TextView) m_activity.findViewById(R.id.text_path)).getText().toString());
        tap(1);
        assertEquals(List.of("返回上一级"), names());
        tap(0);
        assertEquals(List.of("返回上一级", "sub", "plan.txt"), names());
        // Back inside a folder goes up one level instead of closing the screen, here from docs to
        // the root.
        m_activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("docs", "Zeta", "alpha.png"), names());

        // Position 2 at the root is alpha.png, the first file after the two folders.
        tap(2);
        Intent detail = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(GroupFileDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("local", detail.getStringExtra("type"));
        assertEquals(9L, detail.getLongExtra("groupid", 0));
        assertEquals(new File(m_root, "alpha.png").getPath(), detail.getStringExtra("filepath"));
        // Opening a file for upload leaves this screen running; only a back press at the root
        // finishes it.
        assertFalse(m_activity.isFinishing());
        m_activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(m_activity.isFinishing());
    }

    private File file(String name, int size) throws Exception {
        byte[] content = new byte[size];
        // Seeding with the size makes the content the same on every run, so the server's copy can
        // be compared byte for byte.
        new Random(size).nextBytes(content);
        File file = new File(m_root, name);
        Files.write(file.toPath(), content);
        return file;
    }

    /** Uploads the file from its detail screen, which brings this screen back on its upload page. */
    private void upload(File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupFileDetailActivity.class)
                .putExtra("type", "local").putExtra("groupid", 9L).putExtra("filepath", file.getPath());
        GroupFileDetailActivity detail = Robolectric.buildActivity(GroupFileDetailActivity.class, intent).setup().get();
        assertEquals(file.getName(), ((TextView) detail.findViewById(R.id.text_filename)).getText().toString());
        // This screen is stopped before the upload click, as if the detail screen were in front.
        // newIntent then hands it the detail's started intent before the restart and resume.
        m_controller.pause().stop();
        detail.findViewById(R.id.btn_upload).performClick();
        m_controller.newIntent(shadowOf(detail).getNextStartedActivity()).restart().resume();
    }

    private View row(int position) {
        return list(R.id.list_download).getChildAt(position);
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    @Test
    public void anUploadShowsProgressAndSpeedPausesAndResumes() throws Exception {
        // Four pieces show as 64.0KB below, so one piece is 16.0KB and one sent piece is 25
        // percent.
        File file = file("report.pdf", 4 * GroupFileUploadSession.PIECE_SIZE);
        // The upload and the pause both happen while this thread holds m_server's lock. The length
        // check further down shows that exactly one piece reached the server.
        synchronized (m_server) {
            upload(file);
            // the first piece is on its way when the user pauses
            row(0).findViewById(R.id.btn_pause).performClick();
        }
        // Speed is shown per second: the one sent piece reads 16.0KB/s, and with the upload paused
        // it drops to 0B/s on a later update.
        Host.waitFor(() -> "16.0KB/s".equals(text(0, R.id.text_speed)));
        assertEquals("report.pdf", text(0, R.id.text_filename));
        assertEquals("16.0KB", text(0, R.id.text_time));
        assertEquals("/64.0KB", text(0, R.id.text_size));
        assertEquals(25, ((ProgressBar) row(0).findViewById(R.id.progress_download)).getProgress());
        assertEquals("继续", text(0, R.id.btn_pause));
        Host.waitFor(() -> "0B/s".equals(text(0, R.id.text_speed)));
        // A partial upload sits in uploads under "groupid/name" and, once complete, appears in
        // groupFiles under the same key.
        assertEquals(GroupFileUploadSession.PIECE_SIZE, m_server.files.uploads.get("9/report.pdf").length);

        // A second click on the same button resumes the upload, which sends the remaining three
        // pieces.
        row(0).findViewById(R.id.btn_pause).performClick();
        Host.waitFor(() -> m_server.files.groupFiles.containsKey("9/report.pdf"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), m_server.files.groupFiles.get("9/report.pdf"));
        Host.waitFor(() -> "64.0KB".equals(text(0, R.id.text_time)));
        assertEquals(100, ((ProgressBar) row(0).findViewById(R.id.progress_download)).getProgress());
        assertEquals("暂停", text(0, R.id.btn_pause));
    }

    @Test
    public void aLongPressOrATapCancelsAnUpload() throws Exception {
        // The application's session list is fetched once here and checked for emptiness at the
        // end.
        List<GroupFileUploadSession> sessions = ((MyApplication) m_activity.getApplication()).m_FileGroupMgrImpl.GetFileUploadSessionList();
        synchronized (m_server) {
            upload(file("a.doc", 3 * GroupFileUploadSession.PIECE_SIZE));
            row(0).findViewById(R.id.btn_pause).performClick();
            upload(file("b.doc", 3 * GroupFileUploadSession.PIECE_SIZE));
            row(1).findViewById(R.id.btn_pause).performClick();
        }
        // Both uploads were paused, and each has sent one piece, so the server holds two partial
        // files.
        Host.waitFor(() -> m_server.files.uploads.size() == 2);

        // A long press asks for confirmation before cancelling. Confirming removes the server's
        // partial file and the row, which leaves a.doc at position 0.
        row(1).findViewById(R.id.layout_all).performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> !m_server.files.uploads.containsKey("9/b.doc"));
        assertEquals(1, list(R.id.list_download).getChildCount());
        assertEquals("a.doc", text(0, R.id.text_filename));

        // A plain tap opens a list of actions instead; its first item also cancels, and no file
        // ever reaches groupFiles.
        row(0).findViewById(R.id.layout_all).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Host.waitFor(() -> m_server.files.uploads.isEmpty());
        assertTrue(sessions.isEmpty());
        assertEquals(0, list(R.id.list_download).getChildCount());
        assertTrue(m_server.files.groupFiles.isEmpty());
    }

    @Test
    public void aNewIntentChoosesThePageItAsksFor() {
        // No groupid is given, since only the page choice is checked: false selects page 1, and a
        // later intent with true selects page 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupFileLocalActivity.class).putExtra("type", false);
        ActivityController<GroupFileLocalActivity> controller = Robolectric.buildActivity(GroupFileLocalActivity.class, intent).setup();
        ViewPager pager = controller.get().findViewById(R.id.first_welcome_viewpager);
        assertEquals(1, pager.getCurrentItem());
        controller.pause().newIntent(new Intent().putExtra("type", true)).resume();
        assertEquals(0, pager.getCurrentItem());
        // This controller is separate from m_controller, so it is torn down here rather than in
        // tearDown.
        controller.pause().destroy();
    }
}
