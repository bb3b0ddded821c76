/*
 * Checks the policy screen's header under Robolectric, with the server from Host.start. Each of
 * the four tabs moves the pager and shows only its own underline and red label. The search button
 * opens the search screen with type 1. The menu's first item opens the user's collection, or the
 * login screen when no one is logged in.
 */
package cn.evvomex.activity.homePage.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.evvomex.R;
import cn.evvomex.activity.homePage.SearchActivity;
import cn.evvomex.activity.login.LoginActvity;
import cn.evvomex.activity.mine.mypolicy.MyPolicyCollectNewActivity;
import cn.evvomex.host.Host;

@RunWith(RobolectricTestRunner.class)
public class PolicyActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void theFourTabsSwitchWithTheirUnderline() {
        PolicyActivity activity = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        int[] layouts = {R.id.layout_declare, R.id.layout_policy, R.id.layout_interpretation, R.id.layout_double};
        int[] texts = {R.id.text_declare, R.id.text_policy, R.id.text_interpretation, R.id.text_double};
        int[] lines = {R.id.line_declare, R.id.line_policy, R.id.line_interpretation, R.id.line_double};
        int red = activity.getResources().getColor(R.color.red);
        // Tabs are visited as 0, 3, 1, 2; tab 0 is the page shown at start, so it gets no click.
        for (int tab : new int[]{0, 3, 1, 2}) {
            if (tab > 0) {
                activity.findViewById(layouts[tab]).performClick();
                Host.idle();
            }
            assertEquals(tab, ((ViewPager) activity.findViewById(R.id.m_viewpager)).getCurrentItem());
            for (int i = 0; i < 4; i++) {
                // Underlines of the tabs not chosen are INVISIBLE, not GONE.
                assertEquals(i == tab ? View.VISIBLE : View.INVISIBLE, activity.findViewById(lines[i]).getVisibility());
                assertEquals(i == tab, ((TextView) activity.findViewById(texts[i])).getCurrentTextColor() == red);
            }
        }
    }

    @Test
    public void searchOpensTheSearchScreenWithType1() {
        PolicyActivity activity = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        activity.findViewById(R.id.base_right2_image).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        // This screen asks the search screen for type 1 through the int extra "type".
        assertEquals(1, intent.getIntExtra("type", 0));
    }

    @Test
    public void myCollectionNeedsALogin() {
        PolicyActivity activity = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        assertEquals(LoginActvity.class.getName(), openMyCollection(activity));
        Host.login("zhangsan", "123456");
        // After login, the same menu item leads to the collection screen instead of the login
        // screen.
        assertEquals(MyPolicyCollectNewActivity.class.getName(), openMyCollection(activity));
    }

    private static String openMyCollection(PolicyActivity activity) {
        activity.findViewById(R.id.base_right1_image).performClick();
        // The menu is a popup window, fetched as the application's latest one, whose content is a
        // ListView.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = (ListView) popup.getContentView();
        assertEquals("我的收藏", ((TextView) menu.getAdapter().getView(0, null, menu)).getText().toString());
        menu.performItemClick(null, 0, 0);
        // Picking an item closes the popup before the next screen starts.
        assertFalse(popup.isShowing());
        // Gives back the class name of the screen that the pick started, so callers can compare
        // the logged-out and logged-in targets.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
