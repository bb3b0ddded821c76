/*
 * Main-thread handler base that unpacks progress messages and passes them to onProgress.
 */
package cn.evvomex.common.http.progress;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 下载进度, 在主线程回调
 */
public abstract class DownloadProgressHandler extends Handler {

    public DownloadProgressHandler() {
        super(Looper.getMainLooper());
    }

    /** bytesRead: 已读字节数; contentLength: 总字节数(未知时为 -1) */
    protected abstract void onProgress(long bytesRead, long contentLength, boolean done);

    @Override
    public void handleMessage(Message msg) {
        // The message object is the three-element array posted by ProgressHelper: bytes read so
        // far, total length, and 1 once the stream has ended.
        long[] progress = (long[]) msg.obj;
        onProgress(progress[0], progress[1], progress[2] != 0);
    }
}
