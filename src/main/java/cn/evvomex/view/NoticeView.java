/*
 * Shows adapter rows one at a time, switching every 3000 ms with bottom-in, top-out animations
 * once start is called.
 */
package cn.evvomex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.ViewFlipper;

import cn.evvomex.R;

/**
 * 滚动公告: 适配器的各行由下往上轮流显示, 每 3 秒换一条
 */
public class NoticeView extends ViewFlipper {

    public NoticeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFlipInterval(3000);
        setInAnimation(context, R.anim.in_from_bottom);
        setOutAnimation(context, R.anim.out_to_top);
    }

    public void setAdapter(BaseAdapter adapter) {
        // Rebuilds all children from the adapter on each call; it does not start flipping.
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            addView(adapter.getView(i, null, this));
        }
    }

    public void start() {
        startFlipping();
    }

    public void stop() {
        stopFlipping();
    }
}
