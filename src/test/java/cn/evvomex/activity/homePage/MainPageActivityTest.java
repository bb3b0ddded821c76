/*
 * Robolectric tests for the home page, which runs embedded in MainActivity and is looked up
 * through its LocalActivityManager. Each test starts the stub server with nobody logged in and
 * logs in only where it needs to. launch() builds the main activity and waits until every list,
 * gallery and notice view has been filled from the stub. Screens the page opens are read back as
 * intents recorded on the main activity. The page also reads a verification state from shared
 * preferences, a location fix given as a system property, and static location fields on
 * MyApplication. Because those fields are static, tearDown resets them together with the property
 * so that one test's fix does not carry into the next.
 */
package cn.evvomex.activity.homePage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.evvomex.MyApplication;
import cn.evvomex.R;
import cn.evvomex.host.Host;
import cn.evvomex.main.MainActivity;
import cn.evvomex.model.GridItemTool;
import cn.evvomex.model.ImsUserInfo;
import cn.evvomex.stub.StubServer;
import cn.evvomex.view.MyListViewInScroview;
import cn.evvomex.view.NoticeView;

@RunWith(RobolectricTestRunner.class)
public class MainPageActivityTest {

    private StubServer server;
    /**
     * The host activity; the page's own startActivity calls are recorded on it.
     */
    private MainActivity main;
    /**
     * The embedded home page found by launch(); a second launch replaces it with a new instance.
     */
    private MainPageActivity page;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
    }

    @After
    public void tearDown() {
        System.clearProperty("stub.location");
        MyApplication.m_szLocationProvince = MyApplication.m_szLocationCity = "";
        MyApplication.m_szLocationDistrict = MyApplication.m_szLocationStreet = "";
        MyApplication.m_ulatitude = MyApplication.m_ulongitude = 0;
    }

    /** Starts the app as the launcher does and waits until the home page has its lists. */
    private MainPageActivity launch() throws Exception {
        main = Host.launchMain();
        page = (MainPageActivity) main.getLocalActivityManager().getActivity("MainPageActivity");
        // The last condition holds once the page has chosen between the static banner and the ad
        // pager, since exactly one of the two is visible.
        Host.waitFor(() -> page.<ListView>getViewById(R.id.list_meeting).getCount() > 0
                && page.<ViewGroup>getViewById(R.id.list_server).getChildCount() > 0
                && page.<AdapterView<?>>getViewById(R.id.gridview_space).getCount() > 0
                && page.<ViewPager>getViewById(R.id.view_pager).getAdapter() != null
                && page.<ViewGroup>getViewById(R.id.view_notice).getChildCount() > 0
                && page.findViewById(R.id.image_bander).getVisibility() != page.findViewById(R.id.layout_image_ad).getVisibility());
        return page;
    }

    private Intent started() {
        // Returns null when nothing more was started, which several tests use to assert that a tap
        // opened nothing. Each call consumes one intent, so every expected start needs its own
        // call.
        return shadowOf(main).getNextStartedActivity();
    }

    private void assertStarted(Class<?> screen) {
        Intent intent = started();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        Host.texts(view, texts);
        return texts;
    }

    private static void clickItem(AdapterView<?> list, int position) {
        // getChildAt takes an index among the views on screen, so the first visible position is
        // subtracted; for example, position 2 with first visible position 0 gives child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        Host.idle();
    }

    /**
     * Returns -1 when no cell has that name.
     */
    private static int toolPosition(AdapterView<?> grid, String name) {
        for (int i = 0; i < grid.getCount(); i++) {
            if (((GridItemTool) grid.getItemAtPosition(i)).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> tools(AdapterView<?> grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            names.add(((GridItemTool) grid.getItemAtPosition(i)).getName());
        }
        return names;
    }

    @Test
    public void theStartShowsTheHomePageFilledFromTheServer() throws Exception {
        launch();
        View screen = main.getWindow().getDecorView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_image_ad).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.image_bander).getVisibility());
        // Three ads give three pages and one dot per page.
        assertEquals(3, page.<ViewPager>getViewById(R.id.viewpager_ad).getAdapter().getCount());
        assertEquals(3, page.<ViewGroup>getViewById(R.id.layout_dot).getChildCount());
        assertEquals(List.of("找政策", "找培训", "找场地", "找资金", "找服务", "找项目", "找活动", "更多"),
                tools(page.getViewById(R.id.gridview_tool)));
        // Collects every text on the whole window, across all the page's sections, so a single
        // check covers them all.
        List<String> shown = texts(screen);
        assertTrue(shown.containsAll(List.of("安徽省创业服务云平台", "合肥创新产业园", "包河大学生创业园", "合肥市创业服务中心",
                "徽商财务咨询", "创业政策宣讲会", "创业导师沙龙", "我省出台支持大众创业万众创新的若干政策")));
        assertFalse(shown.contains("芜湖创业大赛"));
        ViewPager gallery = page.getViewById(R.id.view_pager);
        // The gallery has five pages and at least one of them is already laid out.
        assertEquals(5, gallery.getAdapter().getCount());
        assertTrue(gallery.getChildCount() > 0);
        NoticeView notice = page.getViewById(R.id.view_notice);
        assertEquals(3, notice.getChildCount());
        // The notice view holds three entries and is flipping through them.
        assertTrue(notice.isFlipping());
    }

    @Test
    public void withNoAdsAndNoNewsTheStaticBannerAndAPlaceholderShow() throws Exception {
        // The stub's ad and news lists are emptied before launch, which makes the page fall back
        // to the static banner and a placeholder notice.
        server.home.ads.clear();
        server.home.news.clear();
        launch();
        assertEquals(View.VISIBLE, page.findViewById(R.id.image_bander).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.layout_image_ad).getVisibility());
        assertEquals(List.of("暂无数据"), texts(page.findViewById(R.id.view_notice)));
    }

    /** Taps the ad whose image address holds the given part. */
    private void tapAd(String image) {
        ViewPager pager = page.getViewById(R.id.viewpager_ad);
        // The pager is moved to item 1 with no animation and then idled; the ad is looked up among
        // the pages currently attached, matching the given part against each page's tag as text.
        pager.setCurrentItem(1, false);
        Host.idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (String.valueOf(pager.getChildAt(i).getTag()).contains(image)) {
                pager.getChildAt(i).performClick();
                return;
            }
        }
        // The error fires if no attached page has a tag containing the given part.
        throw new AssertionError("no ad " + image);
    }

    @Test
    public void tappingAnAdOpensItsScreenWithItsExtra() throws Exception {
        launch();
        tapAd("ad/action.jpg");
        Intent intent = started();
        assertEquals("cn.evvomex.activity.homePage.action.ActionDetailsActivity", intent.getComponent().getClassName());
        // An ad passes the action id as a long, while the meeting list below passes it as the
        // string "3".
        assertEquals(3L, intent.getLongExtra("actionid", 0));
        tapAd("ad/org.jpg");
        intent = started();
        assertEquals("cn.evvomex.activity.homePage.server.ServerSpaceActivity", intent.getComponent().getClassName());
        assertEquals("合肥市创业服务中心", intent.getStringExtra("orgname"));
        tapAd("ad/web.jpg");
        intent = started();
        assertEquals(MainWebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://web-server.example/news/2016/shuangchuang.html", intent.getStringExtra("weburl"));
        assertEquals("详情", intent.getStringExtra("title"));
    }

    @Test
    public void eachToolCellOpensItsScreen() throws Exception {
        launch();
        AdapterView<?> grid = page.getViewById(R.id.gridview_tool);
        // These are in grid order, and the last cell, 更多, opens the sort screen.
        String[] screens = {"cn.evvomex.activity.homePage.policy.PolicyActivity",
                "cn.evvomex.activity.homePage.training.TrainingActivity",
                "cn.evvomex.activity.homePage.findspace.FindPlaceActivity",
                "cn.evvomex.activity.homePage.findmoney.FindMoneyActivity",
                "cn.evvomex.activity.homePage.server.ServerNewActivity",
                "cn.evvomex.activity.homePage.findProject.FindProjectNewActivity",
                "cn.evvomex.activity.homePage.action.ActionActivity", MainPageSortActivity.class.getName()};
        for (int i = 0; i < screens.length; i++) {
            clickItem(grid, i);
            assertEquals(screens[i], started().getComponent().getClassName());
        }
    }

    @Test
    public void customisingTheGridChangesItAndSurvivesARestart() throws Exception {
        launch();
        AdapterView<?> grid = page.getViewById(R.id.gridview_tool);
        clickItem(grid, toolPosition(grid, "更多"));
        MainPageSortActivity sort = Robolectric.buildActivity(MainPageSortActivity.class, started()).setup().get();
        ListView list = sort.findViewById(R.id.list_sort);
        // Tapping rows 1 and 2 and then confirming puts 去测评 in cell 1 in place of 找培训; the other
        // cells stay as they were.
        clickItem(list, 1);
        clickItem(list, 2);
        sort.findViewById(R.id.base_right1).performClick();
        assertTrue(sort.isFinishing());
        List<String> customised = List.of("找政策", "去测评", "找场地", "找资金", "找服务", "找项目", "找活动", "更多");
        // The page's grid changes at once, before any restart.
        assertEquals(customised, tools(page.getViewById(R.id.gridview_tool)));

        // A fresh launch must read back the saved order.
        launch();
        grid = page.getViewById(R.id.gridview_tool);
        assertEquals(customised, tools(grid));
        clickItem(grid, toolPosition(grid, "去测评"));
        // 去测评 shows only a toast and starts no screen.
        assertEquals("正在开发中。。。", ShadowToast.getTextOfLatestToast());
        assertNull(started());
        // the sort screen shows the saved choice again
        sort = Robolectric.buildActivity(MainPageSortActivity.class).setup().get();
        List<String> rows = texts(sort.findViewById(R.id.list_sort));
        assertEquals("去测评", rows.get(1));
    }

    @Test
    public void theRowsAndMoreLinksOpenTheirScreens() throws Exception {
        launch();
        // The space id travels as a string, so item 1 gives "2".
        clickItem(page.getViewById(R.id.gridview_space), 1);
        Intent intent = started();
        assertEquals("cn.evvomex.activity.homePage.entrepreneurship.SpaceActivity", intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("spaceid"));
        // The server list is clicked through its third child view rather than as an item; the
        // provider it opens carries the uid 203.
        page.<MyListViewInScroview>getViewById(R.id.list_server).getChildAt(2).performClick();
        intent = started();
        assertEquals("cn.evvomex.activity.homePage.server.ServerSpaceActivity", intent.getComponent().getClassName());
        assertEquals("徽商财务咨询", intent.getStringExtra("orgname"));
        assertEquals("203", intent.getStringExtra("uid"));
        clickItem(page.getViewById(R.id.list_meeting), 2);
        intent = started();
        assertEquals("cn.evvomex.activity.homePage.action.ActionDetailsActivity", intent.getComponent().getClassName());
        assertEquals("3", intent.getStringExtra("actionid"));
        // The links and screens are paired by index, and each screen name gets the homePage
        // package prefix.
        int[] links = {R.id.text_more, R.id.text_project_more, R.id.text_server_more, R.id.text_meeting_more,
                R.id.layout_listen};
        String[] screens = {"findspace.FindPlaceActivity", "findProject.FindProjectNewActivity",
                "server.ServerAgencyActivity", "action.ActionActivity", "daylisten.DayListenActivity"};
        for (int i = 0; i < links.length; i++) {
            page.findViewById(links[i]).performClick();
            assertEquals("cn.evvomex.activity.homePage." + screens[i], started().getComponent().getClassName());
        }
    }

    /** Opens the "+" menu and taps a row of it. */
    private void plusMenu(int row) {
        page.findViewById(R.id.base_right1_image).performClick();
        Host.idle();
        // The menu is the content of the application's latest popup window, and row 0 is checked
        // to confirm it is the plus menu.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("添加联系人", ((TextView) menu.getAdapter().getView(0, null, menu)).getText().toString());
        clickItem(menu, row);
    }

    @Test
    public void thePlusMenuAsksForALoginFirst() throws Exception {
        launch();
        // While logged out, rows 0 and 1 both send the user to login with mark "login".
        for (int row = 0; row < 2; row++) {
            plusMenu(row);
            Intent intent = started();
            assertEquals("cn.evvomex.activity.login.LoginActvity", intent.getComponent().getClassName());
            assertEquals("login", intent.getStringExtra("mark"));
        }
        // Row 2 opens the sort screen even without a login.
        plusMenu(2);
        assertStarted(MainPageSortActivity.class);
        // After logging in, the same page opens the add-contact and QR-group screens without being
        // rebuilt.
        Host.login("zhangsan", "123456");
        plusMenu(0);
        assertEquals("cn.evvomex.activity.contacts.add.AddContactActivity", started().getComponent().getClassName());
        plusMenu(1);
        assertEquals("cn.evvomex.activity.contacts.add.QRGroupActivity", started().getComponent().getClassName());
        page.findViewById(R.id.text_search).performClick();
        assertStarted(SearchActivity.class);
        page.findViewById(R.id.base_right2_image).performClick();
        assertStarted(HomeSearchActivity.class);
    }

    /** The stored verification state (as written at login) and the page coming back to the front. */
    private void storeState(long category, long authStatus, long auditStatus, long step) {
        // Mode 0 is the private mode. commit writes synchronously, so the values are in place
        // before the page resumes and reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("evvomex", 0).edit().putLong("category", category)
                .putLong("authstatus", authStatus).putLong("auditstatus", auditStatus).putLong("step", step).commit();
        resume();
    }

    private void resume() {
        // Pausing and resuming the host through instrumentation makes the page pick up the stored
        // state again, as when it comes back to the front.
        Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
    }

    /** Taps 活动门票 and answers the dialog it shows (if any) with the given button. */
    private void ticket(int button) {
        // The reset clears any earlier dialog, so a tap that shows none leaves the latest dialog
        // null and nothing gets clicked.
        ShadowAlertDialog.reset();
        page.findViewById(R.id.layout_ticket).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            dialog.getButton(button).performClick();
            Host.idle();
        }
    }

    @Test
    public void theTicketFollowsTheStateOfWhoeverLogsIn() throws Exception {
        launch();
        // Each stub user has a different verification state, and the last column is the screen,
        // under the mine package, that their ticket leads to.
        String[][] users = {{"zhangsan", "123456", "gold.GoldTypeActivity"},
                {"lisi", "654321", "authentication.AuthCompanyCheckingActivity"},
                {"wangwu", "111111", "authentication.AuthenticationActivity"}};
        for (String[] user : users) {
            Host.login(user[0], user[1]);
            // The resume after login lets the page read the new user's state.
            resume();
            ticket(DialogInterface.BUTTON_POSITIVE);
            assertEquals("cn.evvomex.activity.mine." + user[2], started().getComponent().getClassName());
        }
    }

    @Test
    public void theTicketSendsEachVerificationStateToItsStep() throws Exception {
        launch();
        ticket(DialogInterface.BUTTON_POSITIVE);
        Intent intent = started();
        assertEquals("cn.evvomex.activity.login.LoginActvity", intent.getComponent().getClassName());
        assertEquals("login", intent.getStringExtra("mark"));
        Host.login("zhangsan", "123456");
        String auth = "cn.evvomex.activity.mine.authentication.";
        // The columns are category, auth status, audit status, step and the expected screen.
        // Category 1 leads to person screens and category 4 to company screens. An auth status of
        // 1 goes to GoldTypeActivity whatever the other values, and an audit status of 2 goes to
        // the write screens. For example, (4, 0, 0, 3) opens UploadAuthenticationInfoActivity.
        Object[][] cases = {
                {0L, -1L, -1L, -1L, auth + "AuthenticationActivity"},
                {1L, 1L, -1L, -1L, "cn.evvomex.activity.mine.gold.GoldTypeActivity"},
                {1L, 0L, 2L, -1L, auth + "WritePersonAuthInfoActivity"},
                {1L, 0L, 0L, 3L, auth + "IdentityPersonCheckActivity"},
                {1L, 0L, 0L, 4L, auth + "AuthPersonCheckingActivity"},
                {4L, 1L, -1L, -1L, "cn.evvomex.activity.mine.gold.GoldTypeActivity"},
                {4L, 0L, 2L, -1L, auth + "WriteCompanyAuthInfoActivity"},
                {4L, 0L, 0L, 3L, auth + "UploadAuthenticationInfoActivity"},
                {4L, 0L, 0L, 4L, auth + "AuthCompanyCheckingActivity"},
                {4L, 0L, 0L, 6L, auth + "IdentityCompanyCheckActivity"},
        };
        for (Object[] c : cases) {
            storeState((Long) c[0], (Long) c[1], (Long) c[2], (Long) c[3]);
            ticket(DialogInterface.BUTTON_POSITIVE);
            intent = started();
            assertEquals(c[4], intent.getComponent().getClassName());
            // isauth is true only in the audit-status-2 rows.
            assertEquals(((Long) c[2]) == 2L, intent.getBooleanExtra("isauth", false));
        }
        // a refused user can also ask the customer service (user 105)
        storeState(4, 0, 2, -1);
        ticket(DialogInterface.BUTTON_NEGATIVE);
        // The chat screen for user 105 starts only after a server round trip, hence the wait.
        Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        intent = started();
        assertEquals("cn.evvomex.activity.contacts.user.UserChatActivity", intent.getComponent().getClassName());
        assertEquals(105, ((ImsUserInfo) intent.getParcelableExtra("cn.evvomex.ImsUserInfo")).m_ulUserID);
        // institutions only hear that they cannot apply; a check still under way at another step opens nothing
        for (long[] c : new long[][]{{2, 0, 0, 3}, {3, 1, 0, 3}, {1, 0, 0, 5}, {4, 0, 1, 3}}) {
            storeState(c[0], c[1], c[2], c[3]);
            ticket(DialogInterface.BUTTON_POSITIVE);
            assertNull(started());
        }
    }

    @Test
    public void aLocationFixFillsTheApplicationsLocation() throws Exception {
        // The property holds latitude, longitude, province, city, district and street, separated
        // by commas.
        System.setProperty("stub.location", "31.35,118.38,安徽省,芜湖市,镜湖区,北京中路");
        launch();
        assertEquals("芜湖市", MyApplication.m_szLocationCity);
        assertEquals("安徽省", MyApplication.m_szLocationProvince);
        assertEquals("镜湖区", MyApplication.m_szLocationDistrict);
        assertEquals("北京中路", MyApplication.m_szLocationStreet);
        assertEquals(31.35, MyApplication.m_ulatitude, 1e-9);
        assertEquals(118.38, MyApplication.m_ulongitude, 1e-9);
        // a page made later asks the running client again, and asks for the spaces near the last fix
        System.setProperty("stub.location", "31.86,117.28,安徽省,合肥市,蜀山区,长江西路");
        MainPageActivity first = page;
        launch();
        // The spaces listed are those near the first fix, in 芜湖, even though the static fields
        // already hold the new 合肥 fix.
        assertEquals(List.of("芜湖创业大厦"), texts(page.findViewById(R.id.gridview_space)));
        assertEquals("合肥市", MyApplication.m_szLocationCity);
        assertEquals(117.28, MyApplication.m_ulongitude, 1e-9);
        assertTrue(first != page);
    }

    @Test
    public void theUpdateCheckOffersANewerVersionOnly() throws Exception {
        // AsyncTasks run inline, so the update check finishes without a background thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        launch();
        // Advancing the main looper by five seconds runs the work posted with a delay up to then,
        // which includes showing the update offer.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.1", shadowOf(offer).getTitle().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent download = started();
        // Accepting the offer opens the apk address with a view intent.
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://download-server.example/evvomex-1.1.apk", download.getDataString());

        ShadowAlertDialog.reset();
        // With the stub's versionCode set to "1", the relaunch shows no offer.
        server.home.version.put("versionCode", "1");
        launch();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
