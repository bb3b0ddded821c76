/*
 * Exercises the news tab of the policy screen under Robolectric against the server from
 * Host.start. Each test opens the screen, switches to the tab and waits until the adapter yields
 * the expected number of rows. Rows are read through getView rather than as laid-out children. The
 * tests cover paging through a footer row, the layout_area, layout_palace and layout_system
 * filters, and the preference string that remembers those filters between visits. They also cover
 * the empty state, red marking of a search key, and collecting between the list, the detail screen
 * and the login screen. The static filter helper is also used by other screens' tests.
 */
package cn.evvomex.activity.homePage.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.evvomex.R;
import cn.evvomex.activity.login.LoginActvity;
import cn.evvomex.host.Host;
import cn.evvomex.utils.impl.SetMgr;

@RunWith(RobolectricTestRunner.class)
public class NewsPolicyFragmentTest {

    private PolicyActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /** Opens 找政策 on its 政策快讯 tab and waits for the first page. */
    private void open(int rows) {
        // This overload runs the whole lifecycle before the tab is chosen.
        open(Robolectric.buildActivity(PolicyActivity.class).setup(), rows);
    }

    private void open(ActivityController<PolicyActivity> controller, int rows) {
        activity = controller.get();
        // The tab click plus Host.idle lets the pager switch and the fragment start its first load
        // before rows are awaited.
        activity.findViewById(R.id.layout_policy).performClick();
        Host.idle();
        list = activity.findViewById(R.id.list_news);
        Host.waitFor(() -> titles().size() == rows);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // The adapter counts the footer too, so it is left out. getView with a null convert view
        // builds each row afresh, which works without any layout pass.
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            titles.add(text(i, R.id.text_title).toString());
        }
        return titles;
    }

    private CharSequence text(int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText();
    }

    private String footer() {
        // The footer is the adapter's last item; its text says whether more can be loaded, nothing
        // more remains, or there is no data.
        return ((TextView) list.getAdapter().getView(list.getCount() - 1, null, list)).getText().toString();
    }

    private String label(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Picks in a filter's popup (the area's lists in turn); the last pick closes it and refreshes the list.
     * ExpertFragmentTest's filters work the same way.
     */
    public static void filter(Activity activity, int layout, String... choices) {
        // The area popup takes one pick per list, province then city then district; every other
        // filter has a single list.
        int[] lists = layout == R.id.layout_area ? new int[]{R.id.list_province, R.id.list_city, R.id.list_district} : new int[]{R.id.list_view};
        // Host.pick hands back the popup, which must already be closed after the last choice.
        assertFalse(Host.pick(activity.findViewById(layout), lists, choices).isShowing());
        // The refresh that follows a pick is awaited by waiting until the latest dialog is no
        // longer showing.
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theRecommendedListLoadsAndPages() {
        open(10);
        assertEquals(activity.getResources().getColor(R.color.red), ((TextView) activity.findViewById(R.id.text_recommend)).getCurrentTextColor());
        assertEquals("安徽省", label(R.id.text_area));
        // The default area is a province, so a title from a city in another province is absent
        // from the first page of 10.
        assertFalse(titles().contains("南京市科技创业企业扶持办法"));
        assertEquals("加载更多", footer());
        // Clicking the footer fetches the next page: 2 more rows arrive, 12 in all, and the footer
        // then reports that nothing more remains.
        list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
        Host.waitFor(() -> titles().size() == 12);
        assertEquals("高新区研发费用补助申报通知", titles().get(11));
        assertEquals("没有更多了", footer());
    }

    @Test
    public void eachFilterNarrowsTheListAndIsRemembered() {
        open(10);
        // Picking "全部" for the district keeps the filter at city level, so the area label shows
        // the city.
        filter(activity, R.id.layout_area, "安徽省", "芜湖市", "全部");
        assertEquals(Arrays.asList("芜湖市高层次人才引进实施细则", "芜湖市制造业转型升级扶持政策", "芜湖市创业担保贷款实施办法"), titles());
        assertEquals("芜湖市", label(R.id.text_area));
        // Once a filter is chosen, the recommend label is no longer red.
        assertEquals(activity.getResources().getColor(R.color.tvc6), ((TextView) activity.findViewById(R.id.text_recommend)).getCurrentTextColor());
        filter(activity, R.id.layout_palace, "人才引进");
        assertEquals(Arrays.asList("芜湖市高层次人才引进实施细则"), titles());
        // region and department together reach the server in their own slots
        filter(activity, R.id.layout_system, "省科技厅");
        assertEquals(Arrays.asList("芜湖市高层次人才引进实施细则"), titles());
        // The remembered filter has six slots joined by "-", each value followed by a space and an
        // unset slot a lone space. In order: palace, system, province, city, district, then a
        // sixth slot empty here.
        assertEquals("人才引进 -省科技厅 -安徽省 -芜湖市 - - ", SetMgr.GetString("policy", ""));

        // a new visit starts from the remembered filter
        open(1);
        // Reopening restores all three labels from that string, and the server returns the one
        // matching row.
        assertEquals(Arrays.asList("人才引进", "省科技厅", "芜湖市"), Arrays.asList(label(R.id.text_palace), label(R.id.text_system), label(R.id.text_area)));

        // the central place lists the ministries and clears the department
        filter(activity, R.id.layout_area, "中央");
        // Choosing the central area resets the system label, and the system list then offers the
        // ministries.
        assertEquals(Arrays.asList("中央", "系统"), Arrays.asList(label(R.id.text_area), label(R.id.text_system)));
        assertEquals(Arrays.asList("科技部创新人才推进计划实施方案"), titles());
        // "全部" for palace is stored as an empty slot, as the first slot of the string below shows.
        filter(activity, R.id.layout_palace, "全部");
        filter(activity, R.id.layout_system, "财政部");
        assertEquals(Arrays.asList("财政部关于支持小微企业融资的通知"), titles());
        // The central choice sits in the sixth slot, with province and city left empty.
        assertEquals(" -财政部 - - - -中央 ", SetMgr.GetString("policy", ""));
        // the next visit shows 中央 again, so 系统 still lists the ministries
        open(1);
        // The central area survives the visit, so picking a ministry under system still works.
        assertEquals("中央", label(R.id.text_area));
        filter(activity, R.id.layout_system, "科技部");
        assertEquals(Arrays.asList("科技部创新人才推进计划实施方案"), titles());
    }

    @Test
    public void anEmptyResultShowsTheEmptyState() {
        open(10);
        filter(activity, R.id.layout_palace, "农业农村");
        // With no match the list has no rows, and only the footer carries the empty-state text.
        assertEquals(0, titles().size());
        assertEquals("暂无数据", footer());
    }

    @Test
    public void aKeySearchMarksTheKeyRed() throws Exception {
        // Only create runs here, so the fragment list exists but no fragment has started loading.
        ActivityController<PolicyActivity> controller = Robolectric.buildActivity(PolicyActivity.class).create();
        // m_listFragment is private and is reached by reflection; index 1 is the news fragment.
        Field fragments = PolicyActivity.class.getDeclaredField("m_listFragment");
        fragments.setAccessible(true);
        // the host of a search sets the key before the page is shown
        ((NewsPolicyFragment) ((List<?>) fragments.get(controller.get())).get(1)).m_szKey = "人才";
        // The remaining lifecycle steps run only after the key is set, and open then waits for 3
        // matches.
        open(controller.start().postCreate(null).resume().visible(), 3);
        // With a key set, the filter header is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_head).getVisibility());
        assertEquals("科技部创新人才推进计划实施方案", titles().get(2));
        Spanned title = (Spanned) text(2, R.id.text_title);
        ForegroundColorSpan[] spans = title.getSpans(0, title.length(), ForegroundColorSpan.class);
        // Exactly one red span is applied, and it covers just the key inside the title.
        assertEquals(1, spans.length);
        assertEquals(Color.RED, spans[0].getForegroundColor());
        assertEquals("人才", title.subSequence(title.getSpanStart(spans[0]), title.getSpanEnd(spans[0])).toString());
    }

    @Test
    public void collectingAnItemInItsDetailMarksItsRow() {
        open(10);
        // The row at position 2 carries news id "3", and its detail is started for a result.
        list.performItemClick(null, 2, 2);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PolicyDetailActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("3", started.intent.getStringExtra("newsid"));
        PolicyDetailActivity detail = Robolectric.buildActivity(PolicyDetailActivity.class, started.intent).setup().get();
        TextView collect = detail.findViewById(R.id.base_right1);
        Host.waitFor(() -> "芜湖市高层次人才引进实施细则".equals(((TextView) detail.findViewById(R.id.text_news_title)).getText().toString()));
        assertEquals("收藏", collect.getText().toString());

        // Collecting while logged out starts the login screen with mark "login" instead of
        // collecting.
        collect.performClick();
        Intent login = shadowOf(detail).getNextStartedActivity();
        assertEquals(LoginActvity.class.getName(), login.getComponent().getClassName());
        assertEquals("login", login.getStringExtra("mark"));
        Host.login("zhangsan", "123456");
        collect.performClick();
        Host.waitFor(() -> "已收藏".equals(collect.getText().toString()));
        // The detail's result carries the id as a long, though it was sent as a string, together
        // with isCollection set to true.
        Intent data = shadowOf(detail).getResultIntent();
        assertEquals(3, data.getLongExtra("newsid", 0));
        assertTrue(data.getBooleanExtra("isCollection", false));

        assertEquals(View.GONE, text2Visibility());
        // Feeding that result back to the list screen makes row 2's collect marker visible.
        shadowOf(activity).receiveResult(started.intent, shadowOf(detail).getResultCode(), data);
        assertEquals(View.VISIBLE, text2Visibility());
        // the stand-in keeps it for this user only
        assertEquals("已收藏", collectText(started.intent));
        Host.login("lisi", "654321");
        assertEquals("收藏", collectText(started.intent));
    }

    /** Opens the detail again; the collect button's text once the detail has come. */
    private static String collectText(Intent intent) {
        // Each call builds a fresh detail screen. The label is read only after base_loading is
        // gone, so it reflects the server's answer for the current login.
        PolicyDetailActivity detail = Robolectric.buildActivity(PolicyDetailActivity.class, intent).setup().get();
        Host.waitFor(() -> detail.findViewById(R.id.base_loading).getVisibility() == View.GONE);
        return ((TextView) detail.findViewById(R.id.base_right1)).getText().toString();
    }

    private int text2Visibility() {
        // Row 2 is rebuilt from the adapter, so its marker shows the adapter's current data.
        return list.getAdapter().getView(2, null, list).findViewById(R.id.text_collect).getVisibility();
    }
}
