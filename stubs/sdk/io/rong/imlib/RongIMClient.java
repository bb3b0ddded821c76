/*
 * Stand-in for the RongIM IM cloud SDK (io.rong.imlib), which is not served anywhere reachable.
 * Only the members the app calls; no cloud behind it.
 */
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;

public class RongIMClient {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public enum ErrorCode {
        RC_NET_UNAVAILABLE, UNKNOWN
    }

    public abstract static class ConnectCallback {
        public abstract void onTokenIncorrect();

        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    /** Connects with the token the app's server handed out; an empty token is refused. */
    public static void connect(final String token, final ConnectCallback callback) {
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (token == null || token.length() == 0) {
                    callback.onTokenIncorrect();
                } else {
                    // Gives the token as userId; the SDK gives the token owner's id.
                    callback.onSuccess(token);
                }
            }
        });
    }
}
