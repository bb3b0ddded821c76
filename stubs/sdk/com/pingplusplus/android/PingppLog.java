/*
 * Stand-in for the Ping++ payment SDK (com.pingplusplus.android, not served here): its log switch.
 */
package com.pingplusplus.android;

import android.util.Log;

public class PingppLog {

    public static boolean DEBUG = false;

    static void d(String message) {
        if (DEBUG) {
            Log.d("PING++", message);
        }
    }
}
