package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK's TapjoyDisplayAdNotifier callback.
 */
public interface TapjoyDisplayAdNotifier {

    void getDisplayAdResponse(android.view.View view);

    void getDisplayAdResponseFailed(String error);
}
