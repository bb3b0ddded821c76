/*
 * Stand-in for the RongIM IM cloud SDK (io.rong.imkit), which is not served anywhere reachable.
 * Only the members the app calls; no cloud behind it.
 */
package io.rong.imkit;

import io.rong.imlib.RongIMClient;

public class RongIM {

    private static final RongIM INSTANCE = new RongIM();

    public static RongIM getInstance() {
        return INSTANCE;
    }

    public static void connect(String token, RongIMClient.ConnectCallback callback) {
        RongIMClient.connect(token, callback);
    }
}
