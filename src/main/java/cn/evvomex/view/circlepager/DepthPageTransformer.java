/*
 * Gives pages a depth effect: pages at or left of the current position are drawn unchanged, while
 * pages to the right fade, shrink and are held in place as the current page slides off them.
 */
package cn.evvomex.view.circlepager;

import android.view.View;

/**
 * 景深效果: 左移的页正常滑出, 右边的页缩小淡出
 */
public class DepthPageTransformer implements GalleryViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();
        if (position < -1 || position > 1) {
            page.setAlpha(0);
        } else if (position <= 0) {
            page.setAlpha(1);
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);
        } else {
            // For position 0.5: alpha 0.5, shifted back half a width so it stays put, scale 0.875;
            // at position 1 it is invisible at scale 0.75.
            page.setAlpha(1 - position);
            page.setTranslationX(pageWidth * -position);
            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
        }
    }
}
