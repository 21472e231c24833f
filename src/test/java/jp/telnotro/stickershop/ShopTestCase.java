/*
 * A JUnit base for Robolectric tests that drive MainActivity. One local shop server runs for each
 * test class, started and stopped by the class-level hooks. Before every test, UserData's
 * singleton and MainActivity's static fields are put back to a fresh start. A test calls launch()
 * first, which fills the activity field that fragmentIn, back, openGrid and the detail helpers
 * read. The click and wait helpers run the main looper, so posted work and fragment transactions
 * finish before a test reads views. savedEarlier seeds stamp.db and can also add a PNG file with
 * its media store row.
 */
package jp.telnotro.stickershop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import com.android.vending.billing.PlayStore;

import device.LegacyMediaProvider;
import jp.telnotro.stickershop.commonfragment.StampDownloadFragment;
import jp.telnotro.stickershop.data.UserData;
import jp.telnotro.stickershop.database.DBOpenHelper;
import jp.telnotro.stickershop.mainfragment.NewArrivalsFragment;
import jp.telnotro.stickershop.util.ViewConsts;
import shopserver.ShopServer;

/**
 * Runs the app against the shop server stand-in, started from the launcher intent as a device
 * would. Each test begins as a fresh process: the app's static state is reset, and external
 * storage and the media store (the device's part) are there.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestCase {

    private static ShopServer server;

    /**
     * Null until launch() runs, so fragmentIn, back and openGrid need a prior launch().
     */
    protected MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // The catalog path is resolved against the process's working directory.
        server = new ShopServer("stubs/catalog.json");
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshProcess() throws Exception {
        // UserData is rebuilt through reflection: a new object from its declared no-argument
        // constructor is written into the static field named instance, so no user data carries
        // over from an earlier test.
        Constructor<UserData> constructor = UserData.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = UserData.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
        // Relaunching an activity does not reset static fields, so each one is set back here: the
        // new arrivals state, page 0 and no scroll listener.
        MainActivity.STATE = ViewConsts.STATE_NEWARRIVALS;
        MainActivity.PRE_STATE = ViewConsts.STATE_NEWARRIVALS;
        MainActivity.page = 0;
        MainActivity.isPackFromBara = false;
        MainActivity.onScrollListener = null;
        // The external storage state is set to mounted for every test, before the app can check
        // it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the media provider under the "media" authority again for each test.
        LegacyMediaProvider.install();
        PlayStore.setPays(false);
    }

    protected static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    protected MainActivity launch() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // first fragment is attached when this returns.
        activity = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        return activity;
    }

    protected Fragment fragmentIn(int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void click(View view) {
        view.performClick();
        // performClick only runs the listener; idling the main looper then runs whatever it
        // posted, such as fragment transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void clickRow(ListView list, int position) {
        // The row view is built fresh from the adapter, with a null convertView, so a position can
        // be clicked even if its row is not laid out on screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void back() {
        // Both key events are needed: Activity starts tracking back on key down and acts on it at
        // key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "StickerShop");
    }

    protected static SQLiteDatabase db() {
        // Each call opens a new helper on stamp.db at version 1, and the caller must close the
        // database it gets; savedEarlier does this with try-with-resources.
        return new DBOpenHelper(RuntimeEnvironment.getApplication(), "stamp.db", null, 1).getWritableDatabase();
    }

    /** A sticker saved in an earlier run: its row in stamp.db and, if wanted, its file in the media store. */
    protected static void savedEarlier(int stampId, boolean favorite, boolean withFile) throws IOException {
        // Closing the database at the end of the block makes the row visible to the helper the app
        // opens later.
        try (SQLiteDatabase db = db()) {
            ContentValues values = new ContentValues();
            values.put("stamp_id", stampId);
            values.put("title", "Sticker " + stampId);
            values.put("thumbnail_url", "http://sticker-shop.example/images/sticker/" + stampId + ".png");
            values.put("category_name", "Animals");
            values.put("pack_id", "0");
            values.put("is_favorite", favorite ? 1 : 0);
            values.put("is_deleted", 0);
            // SQLiteDatabase.insert returns -1 on a constraint or schema error instead of
            // throwing, so a failed seed is not reported here.
            db.insert("user_stamp_table", null, values);
        }
        if (withFile) {
            // The folder is created first because FileOutputStream fails when the parent directory
            // is missing.
            folder().mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(folder(), "sticker_" + stampId + ".png"))) {
                // An 8×8 blank bitmap; the quality value 100 does not matter for PNG, which is
                // lossless.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ContentValues media = new ContentValues();
            // For stampId 7, the DATA column holds the path of StickerShop/sticker_7.png under
            // external storage, the same file written above.
            media.put(MediaStore.Images.Media.DATA, new File(folder(), "sticker_" + stampId + ".png").getPath());
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media);
        }
    }

    /** Opens the detail of the newest free or paid sticker on the new arrivals grid. */
    protected StampDownloadFragment openStickerOnNewArrivals(boolean free) {
        launch();
        NewArrivalsFragment newArrivals = (NewArrivalsFragment) fragmentIn(R.id.fl_fragment);
        // The grid can only be tapped after the background load has set the list's adapter.
        waitUntil("new arrivals", () -> newArrivals.getStampListFragment().getListAdapter() != null);
        int n = 0;
        // n is the first position, in Catalog.newestId order, whose free flag matches the one
        // requested.
        while (Catalog.isFree("stickers", Catalog.newestId(n)) != free) {
            n++;
        }
        LinearLayout grid = (LinearLayout) activity.findViewById(R.id.ll_grid_parent_new);
        // Rows of four: the child row is n / 4 and the column is n % 4. For example, n = 6 gives
        // row 1, column 2.
        click(((ViewGroup) grid.getChildAt(n / 4)).getChildAt(n % 4));
        // The detail replaces the new arrivals fragment in the same container, fl_fragment.
        return openedDetail(R.id.fl_fragment);
    }

    /** The detail screen just opened in the container, once its title has loaded. */
    protected StampDownloadFragment openedDetail(int container) {
        StampDownloadFragment detail = (StampDownloadFragment) fragmentIn(container);
        // The title is filled only after the detail request returns, so a non-empty title shows
        // the screen has loaded.
        waitUntil("detail", () -> text(detail.getView(), R.id.tv_stamp_title).length() > 0);
        return detail;
    }

    /** Taps the button (the My Box tab, All or Favorite) and returns the sticker grid it loads. */
    protected GridView openGrid(int button) {
        click(activity.findViewById(button));
        // The grid view is absent until its fragment's view is inflated, so its presence is
        // checked before its adapter.
        waitUntil("sticker grid", () -> activity.findViewById(R.id.gridview) != null
                && ((GridView) activity.findViewById(R.id.gridview)).getAdapter() != null);
        return (GridView) activity.findViewById(R.id.gridview);
    }

    /** Runs the main looper while background work goes on, until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // A 20-second wall-clock deadline applies to each call.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Once the deadline passes, this fails the test with the given name, instead of
            // letting it hang.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Idling delivers results that background threads have posted to the main looper; the
            // 10 ms sleep gives those threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
        }
        // One more idle runs any work posted by the same callback that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
