package com.tapjoy;

import android.util.Log;

/**
 * Stand-in for the Tapjoy SDK's log switch.
 */
public class TapjoyLog {

    private static boolean enabled;

    public static void enableLogging(boolean enable) {
        enabled = enable;
    }

    static void i(String message) {
        if (enabled) {
            Log.i("Tapjoy", message);
        }
    }
}
