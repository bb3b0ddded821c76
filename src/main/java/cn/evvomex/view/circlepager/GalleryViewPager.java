/*
 * ViewPager that calls a stored transformer for every child after each scroll step, passing the
 * child's offset from the scrolled viewport in page widths; without a transformer it scrolls as a
 * plain ViewPager.
 */
package cn.evvomex.view.circlepager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 画廊式 ViewPager: 左右露出相邻页, 滑动时由 PageTransformer 变换各页
 */
public class GalleryViewPager extends ViewPager {

    /** 页面变换: position 为页面相对当前页的位置(当前页 0, 左一页 -1, 右一页 1) */
    public interface PageTransformer {
        void transformPage(View page, float position);
    }

    private PageTransformer m_transformer;

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** reverseDrawingOrder 不起作用: 各页按加入顺序绘制 */
    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
        m_transformer = transformer;
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        if (m_transformer == null) {
            return;
        }
        // Width excludes padding so positions count in content widths; it is zero before layout,
        // so the pass is skipped rather than dividing by it.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Example: content width 800, child left 1600, scrollX 1200 and no padding give 0.5,
            // half a page to the right.
            float transformPos = (float) (child.getLeft() - getScrollX() - getPaddingLeft()) / width;
            m_transformer.transformPage(child, transformPos);
        }
    }
}
