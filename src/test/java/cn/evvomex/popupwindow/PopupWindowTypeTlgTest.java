/*
 * Shows PopupWindowTypeTlg with no current type, through an anonymous subclass that records the
 * six arguments passed to SelectType. The list holds four entries, and entry 0 is drawn red when
 * nothing is chosen. Tapping entry 2 dismisses the popup and passes its type as the third
 * argument, with the other five arguments empty.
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
public class PopupWindowTypeTlgTest {

    @Test
    public void theTappedTypeComesBackAsTheThirdArgument() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous subclass store the arguments, since a captured
        // local must be effectively final.
        String[][] chosen = new String[1][];
        PopupWindowTypeTlg popup = new PopupWindowTypeTlg(activity, null, 1f, null, "") {
            @Override
            public void SelectType(String a, String b, String c, String d, String e, String f) {
                chosen[0] = new String[]{a, b, c, d, e, f};
            }
        };
        popup.showAtLocation(activity.getWindow().getDecorView(), 0, 0, 0);
        ListView list = popup.getContentView().findViewById(R.id.list_view);
        assertEquals(4, list.getCount());
        // nothing chosen yet: "全部" is marked
        TextView all = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals(activity.getResources().getColor(R.color.red), all.getCurrentTextColor());
        // The view argument is null here, so the popup's item listener has to work from the
        // position alone.
        list.performItemClick(null, 2, 2);
        assertFalse(popup.isShowing());
        assertArrayEquals(new String[]{"", "", "技术", "", "", ""}, chosen[0]);
    }
}
