package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the AdMob SDK's banner view (the ad service is not rebuilt): a plain bar that
 * shows where the banner goes.
 */
public class AdView extends TextView {

    private AdRequest lastRequest;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.DKGRAY);
        setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
    }

    /**
     * Only stores the request here, whereas AdMob's AdView fetches and shows an ad.
     */
    public void loadAd(AdRequest request) {
        lastRequest = request;
    }

    public void destroy() {
        lastRequest = null;
    }
}
