/*
 * Callback contract for scroll activity on an AdapterView, reporting the state as 0 idle, 1 touch
 * scroll or 2 fling, plus the visible row window.
 */
package jp.telnotro.stickershop.scrollutils;

import android.widget.AdapterView;

public interface OnScrollListener {
  void onScrollStateChanged(AdapterView<?> view, int scrollState);

  void onScroll(AdapterView<?> view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount);

  public static int SCROLL_STATE_IDLE = 0;
  public static int SCROLL_STATE_TOUCH_SCROLL = 1;
  public static int SCROLL_STATE_FLING = 2;
}
