package com.google.analytics.tracking.android;

import android.app.Activity;

/**
 * Stand-in for Google Analytics' EasyTracker (the analytics service is not rebuilt): it counts
 * the activity starts and stops it is told of.
 */
public class EasyTracker {

    private static final EasyTracker instance = new EasyTracker();

    private int activeActivities;

    public static EasyTracker getInstance() {
        return instance;
    }

    /**
     * Only counts here, whereas the real EasyTracker sends analytics hits.
     */
    public void activityStart(Activity activity) {
        activeActivities++;
    }

    public void activityStop(Activity activity) {
        activeActivities--;
    }
}
