package com.tapjoy;

import android.content.Context;
import android.widget.Toast;

import java.util.Hashtable;

/**
 * Stand-in for the Tapjoy SDK's connection (the Tapjoy service is not rebuilt): it keeps what the
 * app sets, and its offer wall is a plain notice. No points are ever earned here.
 */
public class TapjoyConnect {

    private static TapjoyConnect instance;

    private final Context context;

    private TapjoyEarnedPointsNotifier earnedPointsNotifier;

    private String userId;

    private boolean displayAdAutoRefresh = true;

    private TapjoyConnect(Context context) {
        this.context = context;
    }

    public static void requestTapjoyConnect(Context context, String appId, String secretKey,
            Hashtable<String, String> flags) {
        instance = new TapjoyConnect(context);
        TapjoyLog.i("connect " + appId);
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier) {
        earnedPointsNotifier = notifier;
    }

    public void setUserID(String userId) {
        this.userId = userId;
    }

    public void enableDisplayAdAutoRefresh(boolean enable) {
        displayAdAutoRefresh = enable;
    }

    /**
     * Shows a toast here, whereas Tapjoy's real call opens the offer wall.
     */
    public void showOffers() {
        TapjoyLog.i("showOffers " + userId);
        Toast.makeText(context, "Tapjoy offer wall", Toast.LENGTH_SHORT).show();
    }
}
