/*
 * Finishes the activity after five minutes with no call to onActivity. Each call cancels the
 * pending finish and posts a new one on the main looper, and the constructor arms the first one.
 * shutdown cancels it; without that call, the delayed finish still runs.
 */
package cn.evvomex.utils.decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * 扫码界面无操作 5 分钟后自动关闭
 */
public final class InactivityTimer {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final Runnable m_finish;

    public InactivityTimer(final Activity activity) {
        m_finish = new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        };
        onActivity();
    }

    public void onActivity() {
        // Removing before posting keeps at most one finish pending, so the five minutes always
        // count from the latest call.
        m_handler.removeCallbacks(m_finish);
        m_handler.postDelayed(m_finish, INACTIVITY_DELAY_MS);
    }

    public void shutdown() {
        m_handler.removeCallbacks(m_finish);
    }
}
