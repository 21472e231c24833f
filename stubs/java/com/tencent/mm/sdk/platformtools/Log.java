package com.tencent.mm.sdk.platformtools;

/**
 * Stand-in for the WeChat SDK's logger: it writes to the platform log.
 */
public class Log {

    public static void v(String tag, String message) {
        android.util.Log.v(tag, message);
    }
}
