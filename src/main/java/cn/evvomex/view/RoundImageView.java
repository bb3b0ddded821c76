/*
 * Draws its image cropped to a circle centred in the view.
 */
package cn.evvomex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形显示的图片
 */
public class RoundImageView extends ImageView {

    private final Path m_path = new Path();

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilt on each draw so size changes are picked up; the smaller side is the diameter, so
        // a 200×100 view gets radius 50 centred at (100, 50).
        m_path.reset();
        m_path.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Clipping before super.onDraw crops the image to the circle.
        canvas.clipPath(m_path);
        super.onDraw(canvas);
    }
}
