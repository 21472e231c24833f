/*
 * Walks the Ranking and Search tabs of the main activity, checking which list fragment fills each
 * container, the row counts after loading and paging, and the static MainActivity.STATE after each
 * step. listIn waits for a list of an exact size, and search types a word and sends the Enter key.
 * Back presses are checked with assertSame to return the very fragment instances seen before, not
 * new copies. One test holds background loads on a PausedExecutorService to check that lists
 * replaced while loading end detached.
 */
package jp.telnotro.stickershop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.telnotro.stickershop.commonfragment.StampDownloadFragment;
import jp.telnotro.stickershop.commonfragment.StampListFragment;
import jp.telnotro.stickershop.data.Category;
import jp.telnotro.stickershop.data.StampThumbnail;
import jp.telnotro.stickershop.mainfragment.NewArrivalsFragment;
import jp.telnotro.stickershop.mainfragment.RankingFragment;
import jp.telnotro.stickershop.util.ViewConsts;

/** Ranking, keyword search, categories and the back key from the Ranking and Search tabs. */
public class SearchTest extends ShopTestCase {

    private StampListFragment listIn(int container, int rows) {
        // The fragment is fetched before waiting, so the one returned is the one present now; the
        // wait needs an exact count, so a list settling at another size never satisfies it.
        StampListFragment list = (StampListFragment) fragmentIn(container);
        waitUntil(rows + " rows", () -> list.getListAdapter() != null && list.getListAdapter().getCount() == rows);
        return list;
    }

    private void search(String word) {
        EditText box = (EditText) activity.findViewById(R.id.et_search_word);
        box.setText(word);
        // Enter is sent as a down and then an up event on the search box.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // The condition is already true, so this returns at waitUntil's first check.
        waitUntil("search", () -> true);
    }

    @Test
    public void rankingShowsPaidThenFreeWithRanksAndPaging() {
        launch();
        click(activity.findViewById(R.id.btn_ranking));
        RankingFragment ranking = (RankingFragment) fragmentIn(R.id.fl_fragment);
        // The paid ranking loads first with 24 rows, and its tab button is disabled while
        // selected.
        StampListFragment list = listIn(R.id.fl_ranking_fragment, 24);
        assertTrue(!activity.findViewById(R.id.btn_pay).isEnabled());
        View first = list.getListAdapter().getView(0, null, list.getListView());
        assertEquals("1", text(first, R.id.ranking_textview));
        assertEquals("Premium", text(first, R.id.price));

        click(activity.findViewById(R.id.btn_free));
        // The free ranking has 26 rows: 25 stickers and, last, a row with id "0". Tapping that row
        // loads the next page into the same fragment, growing the list to 36 with ranks numbered
        // on through "36".
        waitUntil("free ranking", () -> list.getListAdapter().getCount() == 26);
        assertTrue(!activity.findViewById(R.id.btn_free).isEnabled());
        assertEquals("Free", text(list.getListAdapter().getView(0, null, list.getListView()), R.id.price));
        assertEquals("0", ((StampThumbnail) list.getListAdapter().getItem(25)).getId());
        clickRow(list.getListView(), 25);
        waitUntil("free ranking page 2", () -> list.getListAdapter().getCount() == 36);
        assertEquals("36", text(list.getListAdapter().getView(35, null, list.getListView()), R.id.ranking_textview));
        assertSame(list, ranking.getStampListFragment());

        // Opening a detail from the ranking and going back restores STATE_RANKING_FREE and the
        // same RankingFragment.
        clickRow(list.getListView(), 0);
        StampDownloadFragment detail = openedDetail(R.id.fl_fragment);
        back();
        assertEquals(ViewConsts.STATE_RANKING_FREE, MainActivity.STATE);
        assertSame(ranking, fragmentIn(R.id.fl_fragment));
    }

    @Test
    public void keywordSearchListsMatchesOrOneNoResultRow() {
        launch();
        click(activity.findViewById(R.id.btn_search));
        // The search screen starts on the category list, which has one row more than the catalog's
        // categories.
        StampListFragment categories = listIn(R.id.fl_search_fragment, Catalog.count("categories") + 1);

        search("Hana Studio");
        // The author search gives 26 rows, and row 24, the last sticker before the final row, is
        // by that author.
        StampListFragment byAuthor = listIn(R.id.fl_search_fragment, 26);
        assertEquals("Hana Studio", ((StampThumbnail) byAuthor.getListAdapter().getItem(24)).getAuthor());
        clickRow(byAuthor.getListView(), 0);
        openedDetail(R.id.fl_search_fragment);
        // Back from the detail returns the result list itself; a second back goes up to the
        // categories and shows the search bar again.
        back();
        assertSame(byAuthor, fragmentIn(R.id.fl_search_fragment));
        back();
        assertEquals(ViewConsts.STATE_SEARCH_CATEGORY, MainActivity.STATE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_search_word).getVisibility());
        assertSame(categories, fragmentIn(R.id.fl_search_fragment));

        // Matching ignores case: "HANA" finds titles or authors containing "hana".
        search("HANA");
        StampListFragment found = listIn(R.id.fl_search_fragment, 26);
        assertEquals(ViewConsts.STATE_SEARCH_WORD, MainActivity.STATE);
        clickRow(found.getListView(), 25);
        // Page 2 brings the count to 30, and every one of those rows is checked as a match.
        waitUntil("page 2", () -> found.getListAdapter().getCount() == 30);
        for (int i = 0; i < 30; i++) {
            StampThumbnail row = (StampThumbnail) found.getListAdapter().getItem(i);
            assertTrue((row.getTitle() + row.getAuthor()).toLowerCase().contains("hana"));
        }

        back();
        assertEquals(ViewConsts.STATE_SEARCH_CATEGORY, MainActivity.STATE);
        search("zebra");
        // A search with no match still yields one row, with id "1", whose view is a ViewFlipper
        // showing the no-result text. Tapping it changes neither the fragment nor the state.
        StampListFragment none = listIn(R.id.fl_search_fragment, 1);
        assertEquals("1", ((StampThumbnail) none.getListAdapter().getItem(0)).getId());
        View row = none.getListAdapter().getView(0, null, none.getListView());
        assertEquals("No stickers found", ((TextView) ((android.widget.ViewFlipper) row).getCurrentView()).getText().toString());
        clickRow(none.getListView(), 0);
        assertSame(none, fragmentIn(R.id.fl_search_fragment));
        assertEquals(ViewConsts.STATE_SEARCH_WORD, MainActivity.STATE);

        // the keyboard's search key gives no key event and searches at once
        back();
        EditText box = (EditText) activity.findViewById(R.id.et_search_word);
        box.setText("HANA");
        // onEditorAction with IME_ACTION_SEARCH reaches the same 26-row search as the Enter key.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil("search", () -> true);
        listIn(R.id.fl_search_fragment, 26);
    }

    @Test
    public void aTabOpenedAgainReplacesItsOldList() {
        launch();
        StampListFragment newList = ((NewArrivalsFragment) fragmentIn(R.id.fl_fragment)).getStampListFragment();
        // the tabs are opened again before their lists end loading
        PausedExecutorService background = new PausedExecutorService();
        // Holding background work keeps every list load pending while each tab is opened twice.
        ShadowPausedAsyncTask.overrideExecutor(background);
        click(activity.findViewById(R.id.btn_ranking));
        StampListFragment rankingList = ((RankingFragment) fragmentIn(R.id.fl_fragment)).getStampListFragment();
        click(activity.findViewById(R.id.btn_search));
        StampListFragment searchList = (StampListFragment) fragmentIn(R.id.fl_search_fragment);
        click(activity.findViewById(R.id.btn_new));
        StampListFragment loadingList = ((NewArrivalsFragment) fragmentIn(R.id.fl_fragment)).getStampListFragment();
        click(activity.findViewById(R.id.btn_ranking));
        click(activity.findViewById(R.id.btn_search));
        click(activity.findViewById(R.id.btn_new));
        // Runs the held work and idles the main looper until no background work is left.
        while (background.runAll() > 0) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Each replaced list ends detached, including the first new-arrivals list and the one
        // opened while loading, and only the latest new-arrivals list shows its 18 rows.
        for (StampListFragment old : new StampListFragment[] {newList, rankingList, searchList, loadingList}) {
            assertFalse(old.isAdded());
        }
        assertEquals(18, ((NewArrivalsFragment) fragmentIn(R.id.fl_fragment)).getStampListFragment().getListAdapter().getCount());
    }

    @Test
    public void categoriesOpenFeaturesAndPacksAndBackWalksUp() {
        launch();
        click(activity.findViewById(R.id.btn_search));
        StampListFragment categories = listIn(R.id.fl_search_fragment, Catalog.count("categories") + 1);
        // Row 0 is the all-features entry, placed ahead of the catalog's categories.
        assertEquals("All features", ((Category) categories.getListAdapter().getItem(0)).getCategoryName());

        clickRow(categories.getListView(), 0);
        StampListFragment features = listIn(R.id.fl_search_fragment, 8);
        assertEquals(ViewConsts.STATE_SEARCH_CATEGORY_FEATURE, MainActivity.STATE);
        // The features list shows 8 rows, and tapping the last one expands it to every feature;
        // one back then returns straight to the categories.
        clickRow(features.getListView(), 7);
        waitUntil("all features", () -> features.getListAdapter().getCount() == Catalog.count("features"));
        back();
        assertEquals(ViewConsts.STATE_SEARCH_CATEGORY, MainActivity.STATE);
        assertSame(categories, fragmentIn(R.id.fl_search_fragment));

        clickRow(categories.getListView(), 1);
        StampListFragment packs = listIn(R.id.fl_search_fragment, 26);
        assertEquals(ViewConsts.STATE_SEARCH_CATEGORY_PACK, MainActivity.STATE);
        // In a pack list the search bar is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_search_word).getVisibility());
        ListAdapter packRows = packs.getListAdapter();
        clickRow(packs.getListView(), 0);
        StampDownloadFragment pack = openedDetail(R.id.fl_search_fragment);
        assertEquals(ViewConsts.STATE_STAMP_DOWNLOAD_PACK, MainActivity.STATE);
        // The pack detail's title matches the tapped row, and its first grid row holds every
        // sticker of pack 1.
        assertEquals(((StampThumbnail) packRows.getItem(0)).getTitle(), text(pack.getView(), R.id.tv_stamp_title));
        LinearLayout grid = (LinearLayout) pack.getView().findViewById(R.id.ll_grid_parent_stamp);
        assertEquals(Catalog.stickersOf("packs", 1), ((LinearLayout) grid.getChildAt(0)).getChildCount());

        // Tapping a sticker in the pack opens its own detail in fl_fragment, not in the search
        // container.
        click(((LinearLayout) grid.getChildAt(0)).getChildAt(0));
        StampDownloadFragment sticker = openedDetail(R.id.fl_fragment);
        int firstId = Catalog.item("packs", 1).getAsJsonArray("stickers").get(0).getAsInt();
        assertEquals(Catalog.sticker(firstId, "title"), text(sticker.getView(), R.id.tv_stamp_title));

        // Back walks up one level at a time, from sticker to pack to pack list to categories,
        // restoring the earlier state and fragment instance at each step.
        back();
        assertEquals(ViewConsts.STATE_STAMP_DOWNLOAD_PACK, MainActivity.STATE);
        assertSame(pack, fragmentIn(R.id.fl_search_fragment));
        back();
        assertEquals(ViewConsts.STATE_SEARCH_CATEGORY_PACK, MainActivity.STATE);
        assertSame(packs, fragmentIn(R.id.fl_search_fragment));
        back();
        assertEquals(ViewConsts.STATE_SEARCH_CATEGORY, MainActivity.STATE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_search_word).getVisibility());
        assertSame(categories, fragmentIn(R.id.fl_search_fragment));
    }
}
