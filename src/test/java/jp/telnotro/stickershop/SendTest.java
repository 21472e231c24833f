/*
 * Fakes installed apps in Robolectric's package manager, saves one sticker into My Box, and taps
 * it to open the send dialog, whose buttons each hand the image to a target app. send taps the
 * first grid cell and a button and returns the intent the activity started. Buttons that first
 * show a chooser return null, and choose then picks an app on it and returns the intent that
 * follows. assertSends checks that each share is an ACTION_SEND of image/png aimed at the expected
 * activity and file. Native graphics mode makes the sticker PNG written and the copy read back
 * carry real pixels.
 */
package jp.telnotro.stickershop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The send dialog of a sticker in My Box, its targets, and the review notification. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendTest extends ShopTestCase {

    /**
     * Id of the one sticker put in My Box by myBoxWithSticker, and the number in its file name.
     */
    private static final int STICKER = 7;

    /**
     * Installs another app on the device, with one activity taking the filters given. It targets
     * the app's own SDK: Robolectric holds explicit intents to the filters of later targets, which
     * the devices the app was made for did not.
     */
    private static void install(String pkg, String label, int versionCode, String activity, IntentFilter... filters) {
        // The package record is installed first, then the icon and the activity, and each filter
        // is tied to that one activity by its ComponentName.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // The tests rely on versionCode: LOUNGE at version 6 receives the sticker, while at
        // version 5 its button leads to the store page.
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.targetSdkVersion = 17;
        pm.installPackage(info);
        pm.setApplicationIcon(pkg, new ColorDrawable(Color.GRAY));
        ActivityInfo a = new ActivityInfo();
        a.packageName = pkg;
        a.name = activity;
        a.nonLocalizedLabel = label;
        a.applicationInfo = info.applicationInfo;
        pm.addOrUpdateActivity(a);
        for (IntentFilter filter : filters) {
            pm.addIntentFilterForActivity(new ComponentName(pkg, activity), filter);
        }
    }

    private static IntentFilter sendsImages() throws Exception {
        // The two-argument IntentFilter constructor can throw the checked
        // MalformedMimeTypeException, hence the throws clause; the default category lets implicit
        // intents match.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static IntentFilter writesMail() {
        // In these tests only apps with this mailto filter appear under the Mail button, and they
        // are kept off the other-app chooser.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addDataScheme("mailto");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private GridView myBoxWithSticker() throws Exception {
        // The sticker is recorded as present with its image, and the grid returned is My Box's.
        savedEarlier(STICKER, false, true);
        launch();
        return openGrid(R.id.btn_mybox);
    }

    /** Taps the sticker, then the target's button on the send dialog; returns what the app started. */
    private Intent send(GridView grid, int button) {
        // Clicks position 0, the only sticker; idling the main looper lets the send dialog appear
        // before it is checked.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        click(dialog.findViewById(button));
        // Each button tapped here, cancel included, closes the dialog.
        assertFalse(dialog.isShowing());
        // Returns and consumes the next started intent, or null when none was started, as when a
        // chooser is showing instead.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static List<String> chooserLabels(AlertDialog chooser) {
        ListView list = chooser.getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each chooser row is cast to a TextView holding the app's label.
            labels.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return labels;
    }

    /** Picks an app on the chooser that is showing; returns what the app started. */
    private Intent choose(String label) {
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(chooser.isShowing());
        // indexOf gives -1 for a label that is not listed.
        shadowOf(chooser).clickOnItem(chooserLabels(chooser).indexOf(label));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertSends(Intent intent, String pkg, String activity, File file) {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("image/png", intent.getType());
        assertEquals(new ComponentName(pkg, activity), intent.getComponent());
        assertEquals(Uri.fromFile(file), intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sendsTheStickerToEachInstalledTarget() throws Exception {
        // Mail has both filters, so only the mailto filter sets it apart from the apps that take
        // images only.
        install("com.example.mail", "Mail", 1, "com.example.mail.Compose", writesMail(), sendsImages());
        install("com.example.photos", "Photo Share", 1, "com.example.photos.Share", sendsImages());
        install("jp.telnotro.lounge", "LOUNGE", 6, "jp.telnotro.lounge.AuthCheckActivity", sendsImages());
        install("jp.naver.line.android", "LINE", 1, "jp.naver.line.android.SendImage", sendsImages());
        install("com.facebook.katana", "Facebook", 1, "com.facebook.composer.Share", sendsImages());
        install("com.twitter.android", "Twitter", 1, "com.twitter.android.Composer", sendsImages());
        install("com.tencent.mm", "WeChat", 1, "com.tencent.mm.ShareImage", sendsImages());
        install("com.kakao.talk", "KakaoTalk", 1, "com.kakao.talk.Share", sendsImages());
        File sticker = new File(folder(), "sticker_" + STICKER + ".png");
        GridView grid = myBoxWithSticker();
        // A 4x4 near-white image with one blue pixel at (1, 1) is written over the sticker file
        // after the box is opened.
        Bitmap white = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        white.eraseColor(0xFEFEFEFE);
        white.setPixel(1, 1, 0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(sticker)) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertNull(send(grid, R.id.Send_Mail));
        // The mail button's chooser lists only Mail, although other apps also take images.
        assertEquals(List.of("Mail"), chooserLabels(ShadowAlertDialog.getLatestAlertDialog()));
        assertSends(choose("Mail"), "com.example.mail", "com.example.mail.Compose", sticker);

        assertNull(send(grid, R.id.Send_OtherApp));
        List<String> others = chooserLabels(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(others.contains("Photo Share") && others.contains("LINE"));
        assertFalse(others.contains("Mail") || others.contains("LOUNGE"));
        assertSends(choose("Photo Share"), "com.example.photos", "com.example.photos.Share", sticker);

        // LOUNGE gets a copy in the app's private files instead of the sticker file. In that copy
        // the near-white pixel comes back as 0 while the blue one is unchanged.
        File lounge = RuntimeEnvironment.getApplication().getFileStreamPath("LOUNGE_SEND.png");
        assertSends(send(grid, R.id.Send_LOUNGE), "jp.telnotro.lounge", "jp.telnotro.lounge.AuthCheckActivity", lounge);
        Bitmap sent = BitmapFactory.decodeFile(lounge.getPath());
        assertEquals(0, sent.getPixel(0, 0));
        assertEquals(0xFF3366CC, sent.getPixel(1, 1));

        assertSends(send(grid, R.id.Send_LINE), "jp.naver.line.android", "jp.naver.line.android.SendImage", sticker);
        assertSends(send(grid, R.id.Send_Facebook), "com.facebook.katana", "com.facebook.composer.Share", sticker);
        assertSends(send(grid, R.id.Send_Twitter), "com.twitter.android", "com.twitter.android.Composer", sticker);
        assertSends(send(grid, R.id.Send_WeChat), "com.tencent.mm", "com.tencent.mm.ShareImage", sticker);
        assertSends(send(grid, R.id.Send_Kakao), "com.kakao.talk", "com.kakao.talk.Share", sticker);
        // Cancel starts nothing.
        assertNull(send(grid, R.id.cancellation));
    }

    @Test
    public void missingTargetsOpenTheirStorePages() throws Exception {
        // Only LOUNGE is installed, and at version 5 its button does not send.
        install("jp.telnotro.lounge", "LOUNGE", 5, "jp.telnotro.lounge.AuthCheckActivity", sendsImages());
        GridView grid = myBoxWithSticker();
        // LOUNGE opens its store page by package id, the other named apps open a store search by
        // name, and Facebook starts nothing.
        assertEquals(Uri.parse("market://details?id=jp.telnotro.lounge"), send(grid, R.id.Send_LOUNGE).getData());
        assertEquals(Uri.parse("market://search?q=line"), send(grid, R.id.Send_LINE).getData());
        assertEquals(Uri.parse("market://search?q=twitter"), send(grid, R.id.Send_Twitter).getData());
        assertEquals(Uri.parse("market://search?q=wechat"), send(grid, R.id.Send_WeChat).getData());
        assertEquals(Uri.parse("market://search?q=kakao"), send(grid, R.id.Send_Kakao).getData());
        assertNull(send(grid, R.id.Send_Facebook));
    }

    @Test
    public void theTenthUsePostsTheReviewNotificationOnce() throws Exception {
        NotificationManager notifications = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        GridView grid = myBoxWithSticker();
        // Nine sends through the mail chooser, each dismissed, post no notification.
        for (int use = 1; use <= 9; use++) {
            send(grid, R.id.Send_Mail);
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        assertEquals(0, shadowOf(notifications).size());
        // The tenth use, through a different button, posts the review notification; after it is
        // cleared, an eleventh use posts nothing.
        send(grid, R.id.Send_OtherApp);
        assertEquals(1, shadowOf(notifications).size());
        Notification review = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Enjoying StickerShop?", review.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        notifications.cancelAll();
        send(grid, R.id.Send_Mail);
        assertEquals(0, shadowOf(notifications).size());
    }
}
