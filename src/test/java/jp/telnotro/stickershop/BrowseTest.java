/*
 * Drives the new-arrivals screen through the ShopTestCase helpers and checks what it shows against
 * Catalog's reading of the catalog file, so expectations follow that file rather than fixed
 * strings. Each test begins with start(), which launches the app and waits for the list. Later
 * steps tap, swipe and press back, then read MainActivity.STATE and the fragment in the main
 * container to see where the app went.
 */
package jp.telnotro.stickershop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewFlipper;

import org.junit.Test;

import jp.telnotro.stickershop.commonfragment.StampDownloadFragment;
import jp.telnotro.stickershop.commonfragment.StampListFragment;
import jp.telnotro.stickershop.data.StampThumbnail;
import jp.telnotro.stickershop.mainfragment.NewArrivalsFragment;
import jp.telnotro.stickershop.util.ViewConsts;

/** The features flipper, list paging, sticker detail and the back key from the new-arrivals screen. */
public class BrowseTest extends ShopTestCase {

    private NewArrivalsFragment newArrivals;

    /**
     * Every test reads the list, so this waits for its adapter to be set before going on.
     */
    private void start() {
        launch();
        newArrivals = (NewArrivalsFragment) fragmentIn(R.id.fl_fragment);
        waitUntil("new arrivals", () -> newArrivals.getStampListFragment().getListAdapter() != null);
    }

    /**
     * Sends a horizontal swipe at y 100: down at fromX, two moves at one and two thirds of the
     * way, and up at toX, 10 ms apart. For example, fling(280, 40) passes x 200 and 120 and lasts
     * 30 ms.
     */
    private void fling(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (2 * fromX + toX) / 3, 100, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + 2 * toX) / 3, 100, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void flipperTurnsByArrowsAndFlingAndOpensTheFeature() {
        start();
        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.flipper);
        click(activity.findViewById(R.id.ib_arrow_right));
        assertEquals(1, flipper.getDisplayedChild());
        click(activity.findViewById(R.id.ib_arrow_left));
        assertEquals(0, flipper.getDisplayedChild());
        // A right-to-left swipe turns forward like the right arrow; the reverse swipe turns back.
        fling(280, 40);
        assertEquals(1, flipper.getDisplayedChild());
        fling(40, 280);
        assertEquals(0, flipper.getDisplayedChild());

        // the flipper shows the features last first
        click(flipper.getCurrentView());
        assertEquals(ViewConsts.STATE_STAMP_DOWNLOAD_FEATURE, MainActivity.STATE);
        StampDownloadFragment detail = openedDetail(R.id.fl_fragment);
        // Features are looked up by id, so the count equals the last feature's id only while ids
        // run from 1 with no gaps.
        int last = Catalog.count("features");
        assertEquals("Feature " + last, text(detail.getView(), R.id.tv_stamp_title));
        assertEquals("Feature " + last + ": " + Catalog.stickersOf("features", last) + " stickers",
                text(detail.getView(), R.id.tv_stamp_description).trim());
        assertEquals(Catalog.isFree("features", last) ? "Free" : "Premium", text(detail.getView(), R.id.tv_stamp_price));
        android.widget.LinearLayout rows = detail.getView().findViewById(R.id.ll_grid_parent_stamp);
        // Stickers are laid out four to a row, rounded up: 10 stickers give (10 + 3) / 4 = 3 rows.
        assertEquals((Catalog.stickersOf("features", last) + 3) / 4, rows.getChildCount());

        // a sticker of the feature, and back to the feature, then to new arrivals
        click(((android.view.ViewGroup) rows.getChildAt(0)).getChildAt(0));
        StampDownloadFragment sticker = openedDetail(R.id.fl_fragment);
        assertEquals(ViewConsts.STATE_STAMP_DOWNLOAD_BARA, MainActivity.STATE);
        back();
        assertEquals(ViewConsts.STATE_STAMP_DOWNLOAD_FEATURE, MainActivity.STATE);
        // Back from the sticker returns to the very same feature fragment, not a rebuilt one.
        assertEquals(detail, fragmentIn(R.id.fl_fragment));
        back();
        assertEquals(ViewConsts.STATE_NEWARRIVALS, MainActivity.STATE);
        assertTrue(fragmentIn(R.id.fl_fragment) instanceof NewArrivalsFragment);
    }

    @Test
    public void moreRowFetchesTheNextPageUntilAShortPage() {
        start();
        ListView list = newArrivals.getStampListFragment().getListView();
        // Tapping this row loads the second page, which the wait below detects by the adapter
        // count.
        clickRow(list, 18);
        waitUntil("page 2", () -> newArrivals.getStampListFragment().getListAdapter().getCount() == 43);
        // List position 1 holds the newest sticker after the eight in the grid, so position p
        // shows newest(8 + p - 1); position 26 checks newest(33).
        assertEquals(Catalog.newest(33), ((StampThumbnail) list.getItemAtPosition(26)).getTitle());
        // The new page ends with a more row again, recognised by id "0".
        assertEquals("0", ((StampThumbnail) list.getItemAtPosition(43)).getId());
        clickRow(list, 43);
        // The eight newest stickers sit in the grid, so once every page is in, the list holds the
        // rest: the sticker count minus 8. A short last page adds no more row after them.
        int all = Catalog.count("stickers") - 8;
        waitUntil("page 3", () -> newArrivals.getStampListFragment().getListAdapter().getCount() == all);
        assertFalse("0".equals(((StampThumbnail) list.getItemAtPosition(all)).getId()));
    }

    @Test
    public void withoutTheServerPagesAndTabsLoadEmpty() throws Exception {
        start();
        android.widget.ListAdapter loaded = newArrivals.getStampListFragment().getListAdapter();
        // The finally block restarts the server so a failed assertion does not leave later tests
        // offline.
        stopServer();
        try {
            // a next page that fails keeps the rows, and the more row follows the count rule
            clickRow(newArrivals.getStampListFragment().getListView(), 18);
            // A failed page replaces the adapter object, so the wait compares identity rather than
            // the count.
            waitUntil("failed page", () -> newArrivals.getStampListFragment().getListAdapter() != loaded);
            assertEquals(18, newArrivals.getStampListFragment().getListAdapter().getCount());

            // first pages and categories that fail load empty, and the feature loop ends
            click(activity.findViewById(R.id.btn_search));
            waitUntil("categories", () -> ((StampListFragment) fragmentIn(R.id.fl_search_fragment)).getListAdapter() != null);
            assertEquals(0, ((StampListFragment) fragmentIn(R.id.fl_search_fragment)).getListAdapter().getCount());
            // Switching tabs builds a new NewArrivalsFragment, so the wait targets that instance,
            // not the one from start().
            click(activity.findViewById(R.id.btn_new));
            NewArrivalsFragment offline = (NewArrivalsFragment) fragmentIn(R.id.fl_fragment);
            waitUntil("empty new arrivals", () -> offline.getStampListFragment().getListAdapter() != null);
            assertEquals(0, offline.getStampListFragment().getListAdapter().getCount());
            assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.flipper)).getChildCount());
        } finally {
            startServer();
        }
    }

    @Test
    public void stickerDetailShowsItsDataAndBackReturns() {
        start();
        // The first cell of the first grid row is the newest sticker.
        android.widget.LinearLayout grid = (android.widget.LinearLayout) activity.findViewById(R.id.ll_grid_parent_new);
        click(((android.view.ViewGroup) grid.getChildAt(0)).getChildAt(0));
        StampDownloadFragment detail = openedDetail(R.id.fl_fragment);
        View v = detail.getView();
        assertEquals(Catalog.newest(0), text(v, R.id.tv_stamp_title));
        assertEquals(Catalog.sticker(Catalog.newestId(0), "author"), text(v, R.id.tv_stamp_maker));
        assertEquals(Catalog.packNameOf(Catalog.newestId(0)), text(v, R.id.tv_stamp_pack));
        boolean free = Catalog.isFree("stickers", Catalog.newestId(0));
        assertEquals(free ? "Free" : "Premium", text(v, R.id.tv_stamp_price));
        // Save shows for a free sticker and the menu for a paid one, never both.
        assertEquals(free, v.findViewById(R.id.stamp_save).getVisibility() == View.VISIBLE);
        assertEquals(!free, v.findViewById(R.id.stamp_menu).getVisibility() == View.VISIBLE);

        back();
        assertEquals(ViewConsts.STATE_NEWARRIVALS, MainActivity.STATE);
        assertTrue(fragmentIn(R.id.fl_fragment) instanceof NewArrivalsFragment);

        // a paid sticker from the list shows the menu instead of Save
        ListView list = newArrivals.getStampListFragment().getListView();
        // Walks list positions from 1 until it finds a paid sticker, using the same
        // position-to-newest mapping; newestId throws if the catalog runs out first.
        int paid = 1;
        while (Catalog.isFree("stickers", Catalog.newestId(8 + paid - 1))) {
            paid++;
        }
        clickRow(list, paid);
        v = openedDetail(R.id.fl_fragment).getView();
        assertEquals(Catalog.newest(8 + paid - 1), text(v, R.id.tv_stamp_title));
        assertEquals("Premium", text(v, R.id.tv_stamp_price));
        assertEquals(View.GONE, v.findViewById(R.id.stamp_save).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.stamp_menu).getVisibility());
    }
}
