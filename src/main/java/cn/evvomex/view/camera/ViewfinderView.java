/*
 * Draws a scan frame over a preview: a translucent black mask around a centered square and a blue
 * outline on the square's edge; drawViewfinder only requests a redraw.
 */
package cn.evvomex.view.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 扫码取景框: 预览上面的半透明遮罩和中间的方框
 */
public final class ViewfinderView extends View {

    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The square's side is three fifths of the shorter side; for a 1080x1920 view it is 648,
        // placed at left 216 and top 636.
        int size = Math.min(width, height) * 3 / 5;
        int left = (width - size) / 2;
        int top = (height - size) / 2;
        // Style and color are reset on every draw because the shared paint is left in stroke mode
        // by the previous frame.
        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setColor(0x60000000);
        canvas.drawRect(0, 0, width, top, m_paint);
        canvas.drawRect(0, top, left, top + size, m_paint);
        canvas.drawRect(left + size, top, width, top + size, m_paint);
        canvas.drawRect(0, top + size, width, height, m_paint);
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(4);
        m_paint.setColor(0xFF2F80ED);
        canvas.drawRect(left, top, left + size, top + size, m_paint);
    }

    public void drawViewfinder() {
        invalidate();
    }
}
