/*
 * Opens the start screen and, once its list has an adapter, checks four things: the date label,
 * one flipper page per feature, a grid of the eight newest stickers in two rows of four, and the
 * list that continues after them.
 */
package jp.telnotro.stickershop;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;

import java.util.Calendar;

import jp.telnotro.stickershop.data.StampThumbnail;
import jp.telnotro.stickershop.mainfragment.NewArrivalsFragment;

/** The start screen. */
public class NewArrivalsTest extends ShopTestCase {

    @Test
    public void startShowsDateFeaturesGridAndList() {
        launch();
        NewArrivalsFragment fragment = (NewArrivalsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fl_fragment);
        waitUntil("new arrivals", () -> fragment.getStampListFragment().getListAdapter() != null);

        // The label shows yesterday as month/day; Calendar.MONTH counts from 0, hence the + 1, so
        // month index 0 is shown as 1.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        assertEquals((yesterday.get(Calendar.MONTH) + 1) + "/" + yesterday.get(Calendar.DATE),
                ((TextView) activity.findViewById(R.id.tv_newarrivals_date)).getText().toString());
        assertEquals(Catalog.count("features"), ((ViewFlipper) activity.findViewById(R.id.flipper)).getChildCount());

        LinearLayout grid = (LinearLayout) activity.findViewById(R.id.ll_grid_parent_new);
        assertEquals(2, grid.getChildCount());
        assertEquals(4, ((LinearLayout) grid.getChildAt(0)).getChildCount());
        assertEquals(4, ((LinearLayout) grid.getChildAt(1)).getChildCount());

        ListAdapter list = fragment.getStampListFragment().getListAdapter();
        // 18 rows: 17 stickers at Catalog.newest indices 8 to 24, then a last row whose id is "0".
        assertEquals(18, list.getCount());
        for (int i = 0; i < 17; i++) {
            assertEquals(Catalog.newest(8 + i), ((StampThumbnail) list.getItem(i)).getTitle());
        }
        assertEquals("0", ((StampThumbnail) list.getItem(17)).getId());
    }
}
