/*
 * Drives the sticker shop's activity through Robolectric to check saving stickers into My Box and
 * managing the box afterwards. Each test sets up state with ShopTestCase helpers such as
 * savedEarlier, launch and openGrid, and clicks views. It then checks three things together: the
 * dialog or toast text shown, the files in folder(), and the is_favorite and is_deleted columns of
 * user_stamp_table read by row, alongside the in-memory lists of UserData. Background work is
 * awaited with waitUntil. In one test it is instead held on a PausedExecutorService and released
 * by hand, to replay a load that outlives its grid.
 */
package jp.telnotro.stickershop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import jp.telnotro.stickershop.commonfragment.StampDownloadFragment;
import jp.telnotro.stickershop.commonfragment.StampListFragment;
import jp.telnotro.stickershop.data.Stamp;
import jp.telnotro.stickershop.data.UserData;

/** Saving stickers and My Box. */
public class MyBoxTest extends ShopTestCase {

    /**
     * Reads the is_favorite and is_deleted flags of one sticker in that order, so index 0 is the
     * favourite flag and index 1 the deleted flag. Returns null when the table has no row for the
     * id, and callers that index the result then fail with a NullPointerException. The
     * try-with-resources closes both the cursor and the database after each call.
     */
    private static int[] row(int stampId) {
        try (SQLiteDatabase db = db();
             Cursor c = db.rawQuery("SELECT is_favorite, is_deleted FROM user_stamp_table WHERE stamp_id = ?",
                     new String[] {String.valueOf(stampId)})) {
            return c.moveToFirst() ? new int[] {c.getInt(0), c.getInt(1)} : null;
        }
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a null message into the text "null", so only the absence of any
        // dialog gives null.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private void waitForDialog(String message) {
        // The expected message is the receiver of equals, so a null from latestDialogMessage
        // counts as not yet shown rather than throwing.
        waitUntil("dialog " + message, () -> message.equals(latestDialogMessage()));
    }

    @Test
    public void savingAFreeStickerFilesItAndRefusesItTwice() {
        StampDownloadFragment detail = openStickerOnNewArrivals(true);
        String title = text(detail.getView(), R.id.tv_stamp_title);
        int id = 0;
        // Walks the newest ids from n = 0 upward until one's title matches the shown title,
        // leaving that id in id. The loop has no bound, so the shown title must belong to one of
        // the newest stickers.
        for (int n = 0; !Catalog.sticker(id = Catalog.newestId(n), "title").equals(title); n++) {
        }
        click(detail.getView().findViewById(R.id.btn_save));
        waitForDialog("The sticker was saved to My Box.");
        // A successful save leaves sticker_<id>.png in the folder and a row with is_deleted 0.
        assertTrue(new File(folder(), "sticker_" + id + ".png").isFile());
        assertEquals(0, row(id)[1]);
        // A Stamp carrying only the id is what the containment check is given here.
        Stamp saved = new Stamp();
        saved.setId(String.valueOf(id));
        assertTrue(UserData.getInstance().myBoxStampDataContains(saved));

        // The second tap finds the id already in the box. The refusal is read without waiting, and
        // the box still holds one entry.
        click(detail.getView().findViewById(R.id.btn_save));
        assertEquals("This sticker is already in My Box.", latestDialogMessage());
        assertEquals(1, UserData.getInstance().getMyBoxStampData().size());

        GridView grid = openGrid(R.id.btn_mybox);
        assertEquals(1, grid.getAdapter().getCount());
        // The 100 in the footer is the box capacity, the same count at which
        // aFullBoxRefusesTheSave is refused.
        assertEquals("Stickers (1/100) in My Box", text(activity.getWindow().getDecorView(), R.id.tv_footer));
    }

    @Test
    public void aFullBoxRefusesTheSave() throws IOException {
        // Fills the box with 100 entries, ids 1000 to 1099, before the screen opens.
        for (int i = 0; i < 100; i++) {
            savedEarlier(1000 + i, false, false);
        }
        StampDownloadFragment detail = openStickerOnNewArrivals(true);
        assertEquals(100, UserData.getInstance().getMyBoxStampData().size());
        click(detail.getView().findViewById(R.id.btn_save));
        assertEquals("My Box is full.", latestDialogMessage());
        assertEquals(100, UserData.getInstance().getMyBoxStampData().size());
        // Nothing was written: the folder is either absent or empty.
        assertFalse(folder().exists() && folder().list().length > 0);
    }

    @Test
    public void withoutStorageTheSaveFailsAndNothingIsKept() {
        StampDownloadFragment detail = openStickerOnNewArrivals(true);
        // Storage is unmounted only after the detail screen has opened, so the failure comes
        // during the save.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        click(detail.getView().findViewById(R.id.btn_save));
        // The failed save reports through both a dialog and a toast, and neither the in-memory
        // list nor the table keeps an entry.
        waitForDialog("The network could not be reached.");
        assertEquals("No SD card is available.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, UserData.getInstance().getMyBoxStampData().size());
        try (SQLiteDatabase db = db()) {
            assertEquals(0, DatabaseUtils.queryNumEntries(db, "user_stamp_table"));
        }
    }

    @Test
    public void savingAPackOrAFeatureSavesEachOfItsStickers() {
        launch();
        click(activity.findViewById(R.id.btn_search));
        StampListFragment categories = (StampListFragment) fragmentIn(R.id.fl_search_fragment);
        waitUntil("categories", () -> categories.getListAdapter() != null);
        // Row 1 of the category list opens the packs list, and row 0 of that list is expected to
        // be the free pack 1.
        clickRow(categories.getListView(), 1);
        StampListFragment packs = (StampListFragment) fragmentIn(R.id.fl_search_fragment);
        waitUntil("packs", () -> packs.getListAdapter() != null && packs.getListAdapter().getCount() > 0);
        assertTrue(Catalog.isFree("packs", 1));
        clickRow(packs.getListView(), 0);
        StampDownloadFragment pack = openedDetail(R.id.fl_search_fragment);
        click(pack.getView().findViewById(R.id.btn_save));
        waitForDialog("The sticker was saved to My Box.");
        // Every sticker listed in pack 1 gets its own file and a row with is_deleted 0, and the
        // box size equals the pack's sticker count.
        assertSavedAll("packs", 1);
        assertEquals(Catalog.stickersOf("packs", 1), UserData.getInstance().getMyBoxStampData().size());

        // the flipper shows the features last first: the second is the free feature 8
        click(activity.findViewById(R.id.btn_new));
        // The flipper is built as the New tab loads, so it is awaited before the arrow is tapped.
        waitUntil("flipper", () -> activity.findViewById(R.id.flipper) != null);
        click(activity.findViewById(R.id.ib_arrow_right));
        assertTrue(Catalog.isFree("features", 8));
        click(((android.widget.ViewFlipper) activity.findViewById(R.id.flipper)).getCurrentView());
        StampDownloadFragment feature = (StampDownloadFragment) fragmentIn(R.id.fl_fragment);
        waitUntil("feature", () -> text(feature.getView(), R.id.tv_stamp_title).equals("Feature 8"));
        // Clears the recorded dialogs, since the one left by the pack save carries the same
        // message and would otherwise satisfy the next waitForDialog before the feature save ends.
        ShadowAlertDialog.reset();
        click(feature.getView().findViewById(R.id.btn_save));
        waitForDialog("The sticker was saved to My Box.");
        assertSavedAll("features", 8);
        // The sum assumes pack 1 and feature 8 share no sticker, so no entry is counted twice.
        assertEquals(Catalog.stickersOf("packs", 1) + Catalog.stickersOf("features", 8),
                UserData.getInstance().getMyBoxStampData().size());
    }

    /**
     * Checks the file and the row for every id in the item's stickers array; a sticker with no row
     * makes row return null and this fails with a NullPointerException.
     */
    private static void assertSavedAll(String kind, int id) {
        for (com.google.gson.JsonElement e : Catalog.item(kind, id).getAsJsonArray("stickers")) {
            assertTrue(new File(folder(), "sticker_" + e.getAsInt() + ".png").isFile());
            assertEquals(0, row(e.getAsInt())[1]);
        }
    }

    @Test
    public void myBoxRestoresShowsFavoritesAndDeletes() throws IOException {
        // Sticker 2 is the only favourite, and 3 is the one set up without its image, as the
        // checks below rely on.
        savedEarlier(1, false, true);
        savedEarlier(2, true, true);
        savedEarlier(3, false, false);
        launch();
        // restored at start: all three rows, the favourite among the favourites
        assertEquals(3, UserData.getInstance().getMyBoxStampData().size());
        assertEquals(1, UserData.getInstance().getFavoriteStampData().size());

        // the sticker whose file went is dropped with the notice
        GridView grid = openGrid(R.id.btn_mybox);
        // The drop happens during the grid's load, so the wait covers both the adapter shrinking
        // to 2 and row 3 being marked deleted.
        waitUntil("missing file dropped", () -> grid.getAdapter().getCount() == 2 && row(3)[1] == 1);
        assertEquals("Stickers whose image was removed were taken out of My Box.", ShadowToast.getTextOfLatestToast());
        assertEquals("Stickers (2/100) in My Box", text(activity.getWindow().getDecorView(), R.id.tv_footer));

        // star sticker 1 as a favourite
        click(cell(grid, 1).findViewById(R.id.imageView_star));
        // Starring writes is_favorite at once, so it is read without waiting.
        assertEquals(1, row(1)[0]);
        assertEquals(2, UserData.getInstance().getFavoriteStampData().size());

        GridView favorites = openGrid(R.id.btn_fav);
        waitUntil("favorites", () -> favorites.getAdapter().getCount() == 2);
        // unstar sticker 2 on the favourites grid
        click(cell(favorites, 2).findViewById(R.id.imageView_star));
        waitUntil("unstarred", () -> favorites.getAdapter().getCount() == 1);
        assertEquals(0, row(2)[0]);

        // delete sticker 1 from the box
        GridView all = openGrid(R.id.btn_all);
        // Delete mode turns the button's label to Cancel and shows a visible delete mark on each
        // cell.
        click(activity.findViewById(R.id.mybox_delete));
        assertEquals("Cancel", text(activity.getWindow().getDecorView(), R.id.mybox_delete_text));
        waitUntil("delete mode", () -> all.getAdapter() != null);
        View sticker1 = cell(all, 1);
        assertEquals(View.VISIBLE, sticker1.findViewById(R.id.imageView_batsu).getVisibility());
        click(sticker1.findViewById(R.id.imageView_batsu));
        // The dialog, the flag, the file and both lists are checked without waiting; since sticker
        // 1 was the last favourite, the favourites list becomes empty. Only the grid's count is
        // awaited.
        assertEquals("The sticker was deleted.", latestDialogMessage());
        assertEquals(1, row(1)[1]);
        assertFalse(new File(folder(), "sticker_1.png").exists());
        assertEquals(1, UserData.getInstance().getMyBoxStampData().size());
        assertEquals(0, UserData.getInstance().getFavoriteStampData().size());
        waitUntil("deleted", () -> all.getAdapter().getCount() == 1);
    }

    @Test
    public void myBoxIsBuiltAgainWhenTheScreenIsRecreated() throws IOException {
        savedEarlier(1, false, true);
        // Builds the activity by hand to keep the controller, which recreate needs.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        activity = controller.get();
        openGrid(R.id.btn_mybox);
        // recreate gives a new activity instance, so the field is reassigned before the lookups
        // below that go through it, and the grid is found again in the new view tree.
        activity = controller.recreate().get();
        waitUntil("recreated grid", () -> activity.findViewById(R.id.gridview) != null
                && ((GridView) activity.findViewById(R.id.gridview)).getAdapter() != null);
        assertEquals(1, ((GridView) activity.findViewById(R.id.gridview)).getAdapter().getCount());
    }

    @Test
    public void aGridLeftWhileLoadingDoesNotReload() throws IOException {
        savedEarlier(1, true, true);
        savedEarlier(3, false, false);
        launch();
        // Holds every AsyncTask's background work until runAll, so the All grid's load is still
        // pending when the favourites grid replaces it.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // the All grid is replaced by the favourites before its load ends; that load finds a file missing
        click(activity.findViewById(R.id.btn_mybox));
        click(activity.findViewById(R.id.btn_fav));
        // Each round runs the held background work and then the main looper, which may queue more;
        // the loop ends when a round finds nothing to run.
        while (background.runAll() > 0) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The abandoned load still marks sticker 3 deleted, yet the grid on screen keeps the
        // favourites' single entry instead of being reloaded.
        assertEquals(1, row(3)[1]);
        assertEquals(1, ((GridView) activity.findViewById(R.id.gridview)).getAdapter().getCount());
    }

    /** The grid cell showing the sticker with this id. */
    private static View cell(GridView grid, int stampId) {
        // Builds cells one by one with no view to reuse and matches the Integer tag of each cell's
        // image view. The loop has no upper bound, so the id must be in the grid.
        for (int i = 0; ; i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (Integer.valueOf(stampId).equals(cell.findViewById(R.id.imageView).getTag())) {
                return cell;
            }
        }
    }
}
