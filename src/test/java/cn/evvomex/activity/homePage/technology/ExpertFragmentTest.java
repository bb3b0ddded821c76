/*
 * Robolectric tests cover ExpertActivity in its expert mode and its company mode, chosen by the
 * boolean "company" extra. open builds the screen, idles and waits until names() counts the
 * expected rows. names renders each non-footer row through the adapter and reads its name text.
 * filter, shared with NewsPolicyFragmentTest, picks options under a filter layout. The chosen
 * filters are saved in SetMgr under "expert" and restored when the screen opens again. setUp does
 * not log in, so contacting an expert and sending a notice first lead to LoginActvity until a test
 * calls Host.login.
 */
package cn.evvomex.activity.homePage.technology;

import static cn.evvomex.activity.homePage.policy.NewsPolicyFragmentTest.filter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.evvomex.R;
import cn.evvomex.activity.contacts.CompanyActivity;
import cn.evvomex.activity.contacts.user.UserChatActivity;
import cn.evvomex.activity.login.LoginActvity;
import cn.evvomex.activity.toDo.SendNoticeActivity;
import cn.evvomex.host.Host;
import cn.evvomex.model.ImsUserInfo;
import cn.evvomex.utils.impl.SetMgr;

@RunWith(RobolectricTestRunner.class)
public class ExpertFragmentTest {

    /**
     * Both fields are replaced on each open, so row and names always read the latest screen.
     */
    private ExpertActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    private void open(boolean bCompany, int rows) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExpertActivity.class).putExtra("company", bCompany);
        activity = Robolectric.buildActivity(ExpertActivity.class, intent).setup().get();
        // Idling runs the main-looper work posted during setup before the list is looked up and
        // waited on.
        Host.idle();
        list = activity.findViewById(R.id.list_expert);
        Host.waitFor(() -> names().size() == rows);
    }

    private View row(int position) {
        // With a null convertView the adapter builds a fresh view on each call. Clicks on one
        // returned row therefore act on that view object only.
        return list.getAdapter().getView(position, null, list);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Subtracting getFooterViewsCount leaves out the load-more footer, so only data rows are
        // named.
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            names.add(((TextView) row(i).findViewById(R.id.text_name)).getText().toString());
        }
        return names;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theExpertListLoadsAndPages() {
        open(false, 10);
        View first = row(0);
        assertEquals("王建国", ((TextView) first.findViewById(R.id.text_name)).getText().toString());
        assertEquals("擅长领域：电子信息、新材料", ((TextView) first.findViewById(R.id.text_product)).getText().toString());
        TextView footer = (TextView) row(list.getCount() - 1);
        assertEquals("加载更多", footer.getText().toString());
        footer.performClick();
        // The first page holds ten experts and the next adds two, for twelve in all, after which
        // the footer says there are no more.
        Host.waitFor(() -> names().size() == 12);
        assertEquals("蒋伟", names().get(11));
        assertEquals("没有更多了", footer.getText().toString());
    }

    @Test
    public void eachFilterNarrowsTheListAndIsSaved() {
        open(false, 10);
        filter(activity, R.id.layout_region, "电子信息");
        // Each further filter keeps a subset of the rows before it: 4, then 3, then 2, then 1.
        assertEquals(Arrays.asList("王建国", "周平", "冯涛", "卫东"), names());
        filter(activity, R.id.layout_type, "技术专家");
        assertEquals(Arrays.asList("王建国", "周平", "卫东"), names());
        filter(activity, R.id.layout_expert, "教授");
        assertEquals(Arrays.asList("王建国", "周平"), names());
        filter(activity, R.id.layout_area, "安徽省", "合肥市", "全部");
        assertEquals(Arrays.asList("王建国"), names());
        // The saved value lists region, expert title, province, city, one empty part and type,
        // each followed by " -" except the last, which ends in a space.
        assertEquals("电子信息 -教授 -安徽省 -合肥市 - -技术专家 ", SetMgr.GetString("expert", ""));

        // Reopening restores all four filters from SetMgr, so only one row matches from the start.
        open(false, 1);
        assertEquals(Arrays.asList("电子信息", "教授", "技术专家", "合肥市"),
                Arrays.asList(text(R.id.text_region), text(R.id.text_expert), text(R.id.text_type), text(R.id.text_area)));
        filter(activity, R.id.layout_region, "全部");
        // Choosing 全部 clears the region filter and puts the label back to "领域". Two experts then
        // match the filters that remain.
        assertEquals("领域", text(R.id.text_region));
        assertEquals(Arrays.asList("王建国", "陈静"), names());
    }

    @Test
    public void aRowOpensTheExpertPage() {
        open(false, 10);
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExpertViewActivity.class.getName(), intent.getComponent().getClassName());
        // The second row's expert is user 302.
        assertEquals(302, intent.getLongExtra("userid", 0));
        // the screen, once left, no longer listens for the list's events
        Object adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
        assertFalse(EventBus.getDefault().isRegistered(adapter));
    }

    @Test
    public void contactMeNeedsALogin() {
        open(false, 10);
        tapContact();
        // Without a login, "联系我" opens the login screen instead of a chat.
        assertEquals(LoginActvity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Host.login("zhangsan", "123456");
        tapContact();
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserChatActivity.class.getName(), intent.getComponent().getClassName());
        // The chat is opened with user 102, the account behind the first row.
        assertEquals(102, ((ImsUserInfo) intent.getParcelableExtra("cn.evvomex.ImsUserInfo")).m_ulUserID);
    }

    /** "联系我" in the "更多" panel of the first row (王建国, reached as user 102). */
    private void tapContact() {
        View row = row(0);
        row.findViewById(R.id.layout_more).performClick();
        TextView contact = row.findViewById(R.id.text_contact);
        assertEquals("联系我", contact.getText().toString());
        contact.performClick();
    }

    @Test
    public void tickedExpertsGetANotice() throws Exception {
        open(false, 10);
        View send = activity.findViewById(R.id.image_send);
        assertEquals(View.GONE, send.getVisibility());
        // Ticking rows 0 and 2 shows the send button, which stays hidden while nothing is ticked.
        row(0).findViewById(R.id.image_check).performClick();
        row(2).findViewById(R.id.image_check).performClick();
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        assertEquals(LoginActvity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Host.login("zhangsan", "123456");
        send.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation counts the ticked rows, here 2.
        assertEquals("共发送给2位收件人？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendNoticeActivity.class.getName(), intent.getComponent().getClassName());
        // The member extra lists the ticked rows in row order, each as userid and name. Both rows
        // here carry userid 102.
        assertEquals(new JSONArray("[{\"userid\":102,\"username\":\"王建国\"},{\"userid\":102,\"username\":\"赵敏\"}]").toString(),
                intent.getStringExtra("member"));

        // A second tap unticks a row. With none ticked the button hides, and a click on it only
        // toasts.
        row(0).findViewById(R.id.image_check).performClick();
        row(2).findViewById(R.id.image_check).performClick();
        assertEquals(View.GONE, send.getVisibility());
        send.performClick();
        assertEquals("请选择要发送的收件人", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCompanyListOpensACompany() {
        open(true, 3);
        assertEquals("芜湖新材料股份有限公司", names().get(1));
        // In company mode the expert header image is hidden.
        assertEquals(View.GONE, row(1).findViewById(R.id.img_expert_header).getVisibility());
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CompanyActivity.class.getName(), intent.getComponent().getClassName());
        // The second company is user 402 and opens in CompanyActivity.
        assertEquals(402, intent.getLongExtra("userid", 0));
        // a filter's wait dialog closes when the companies come
        filter(activity, R.id.layout_area, "安徽省", "芜湖市", "全部");
        assertEquals(Arrays.asList("芜湖新材料股份有限公司"), names());
    }
}
