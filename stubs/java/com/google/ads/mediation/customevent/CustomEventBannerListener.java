package com.google.ads.mediation.customevent;

import android.view.View;

/**
 * Stand-in for the AdMob SDK's custom event banner callbacks.
 */
public interface CustomEventBannerListener {

    void onReceivedAd(View view);

    void onFailedToReceiveAd();

    void onPresentScreen();

    void onDismissScreen();

    void onLeaveApplication();

    void onClick();
}
