/*
 * Checks how ViewPagerGridviewItemAdapter pages ten images and sizes each cell. The two-argument
 * constructor shows all ten; with a page index and a page size of 4, page 1 shows four images and
 * page 2 shows the last two. Each cell is a third of the screen width less 40 dp, and its height
 * is 75% of that width.
 */
package cn.evvomex.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.evvomex.R;
import cn.evvomex.model.ServerOrgZizhiEntity;
import cn.evvomex.utils.CMTool;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerGridviewItemAdapterTest {

    @Test
    public void aPageShowsItsShareOfTheImagesInThreeColumns() {
        List<ServerOrgZizhiEntity> images = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            ServerOrgZizhiEntity image = new ServerOrgZizhiEntity();
            image.m_szImage = "http://web-server.example/zizhi" + i + ".png";
            images.add(image);
        }
        android.content.Context context = RuntimeEnvironment.getApplication();
        assertEquals(10, new ViewPagerGridviewItemAdapter(context, images).getCount());
        assertEquals(4, new ViewPagerGridviewItemAdapter(context, images, 1, 4).getCount());
        // Page 2 starts at index 2*4 = 8, so ten images leave two, and item 1 is images[9].
        ViewPagerGridviewItemAdapter last = new ViewPagerGridviewItemAdapter(context, images, 2, 4);
        assertEquals(2, last.getCount());
        assertEquals(images.get(9), last.getItem(1));

        View cell = last.getView(1, null, new GridView(context)).findViewById(R.id.image);
        int width = (CMTool.getScreenWidth(context) - CMTool.Dp2Px(context, 40)) / 3;
        assertEquals(width, cell.getLayoutParams().width);
        assertEquals(width * 75 / 100, cell.getLayoutParams().height);
    }
}
