/*
 * Drives the training-collection screen under Robolectric. Clicking a tab layout moves the
 * selected state and the underline between the online, offline and teacher tabs. Clicking the
 * title-bar image puts the current pager page into delete mode. The helper reads delete mode
 * straight from each page's fragment view, so each assertion checks one page on its own.
 */
package cn.evvomex.activity.homePage.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.evvomex.R;

@RunWith(RobolectricTestRunner.class)
public class MyTrainingCollectActivityTest {

    /**
     * Finds the page by the tag FragmentPagerAdapter gives its fragments: "android:switcher:", the
     * pager id and the position, such as position 1 for the offline page. A page counts as
     * deleting when its layout_del is visible.
     */
    private static boolean deleting(MyTrainingCollectActivity activity, int tab) {
        View page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.m_viewpager + ":" + tab).getView();
        return page.findViewById(R.id.layout_del).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theTabsSwitchAndTheTitleImageReachesTheCurrentTab() {
        ActivityController<MyTrainingCollectActivity> controller = Robolectric.buildActivity(MyTrainingCollectActivity.class).setup();
        MyTrainingCollectActivity activity = controller.get();
        assertTrue(activity.findViewById(R.id.text_online).isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.line_online).getVisibility());

        activity.findViewById(R.id.layout_offline).performClick();
        assertTrue(activity.findViewById(R.id.text_offline).isSelected());
        assertFalse(activity.findViewById(R.id.text_online).isSelected());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.line_online).getVisibility());

        activity.findViewById(R.id.base_right1_image).performClick();
        // Only the page that was current when the image was clicked enters delete mode, so the
        // online page at position 0 stays unchanged.
        assertTrue(deleting(activity, 1));
        assertFalse(deleting(activity, 0));

        activity.findViewById(R.id.layout_teacher).performClick();
        assertTrue(activity.findViewById(R.id.text_teacher).isSelected());
        activity.findViewById(R.id.base_right1_image).performClick();
        assertTrue(deleting(activity, 2));
        // The offline page keeps its delete mode after the teacher tab takes over, so the state is
        // held per page and not per screen.
        assertTrue(deleting(activity, 1));

        // recreated (e.g. turned), the screen's title image reaches the restored pages
        activity = controller.recreate().get();
        // Views are looked up on the recreated instance, and the pages found by tag are the ones
        // the fragment manager restored.
        activity.findViewById(R.id.layout_offline).performClick();
        activity.findViewById(R.id.base_right1_image).performClick();
        assertTrue(deleting(activity, 1));
    }
}
