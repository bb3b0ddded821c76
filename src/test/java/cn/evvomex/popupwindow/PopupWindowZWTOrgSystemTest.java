/*
 * Shows PopupWindowZWTOrgSystem with three systems and "科技厅" as the current one, through an
 * anonymous subclass that records SelectType's six arguments. The current entry, at index 2, is
 * drawn red. Tapping index 1 dismisses the popup and passes "发改委" as the second argument, with the
 * other five arguments empty.
 */
package cn.evvomex.popupwindow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.evvomex.R;

@RunWith(RobolectricTestRunner.class)
public class PopupWindowZWTOrgSystemTest {

    @Test
    public void theTappedSystemComesBackAsTheSecondArgument() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[][] chosen = new String[1][];
        PopupWindowZWTOrgSystem popup = new PopupWindowZWTOrgSystem(activity, null, 1f, null, "科技厅",
                new String[]{"全部", "发改委", "科技厅"}) {
            @Override
            public void SelectType(String a, String b, String c, String d, String e, String f) {
                chosen[0] = new String[]{a, b, c, d, e, f};
            }
        };
        popup.showAtLocation(activity.getWindow().getDecorView(), 0, 0, 0);
        ListView list = popup.getContentView().findViewById(R.id.list_view);
        // The highlight follows the current text, not the first position, so index 2 is the entry
        // checked.
        TextView current = (TextView) list.getAdapter().getView(2, null, list);
        assertEquals(activity.getResources().getColor(R.color.red), current.getCurrentTextColor());
        list.performItemClick(null, 1, 1);
        assertFalse(popup.isShowing());
        assertArrayEquals(new String[]{"", "发改委", "", "", "", ""}, chosen[0]);
    }
}
