/*
 * Tests membership features with Robolectric: the settings list, buying premium, ads and the
 * offer-wall notices. Screens are reached as a user would reach them, and follow builds each
 * started activity from the shadow's queue of started intents. PlayStore.setPays decides whether
 * the next purchase is answered as paid. Results are read back from the app's shared preferences,
 * the toasts and the dialogs shown.
 */
package jp.telnotro.stickershop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.PlayStore;
import com.google.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.telnotro.stickershop.commonfragment.StampDownloadFragment;
import jp.telnotro.stickershop.data.UserData;

/** Paid stickers, settings, premium through billing, Tapjoy membership and ads. */
public class MembershipTest extends ShopTestCase {

    /**
     * These are the same private preference files the app writes, so tests can seed and inspect
     * them.
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Starts the activity that the given one asked for. */
    private static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent it returns, so follow and started consume
        // started activities in order; a second call for one start gets null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup() moves the new activity through create, start and resume, so its views exist.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static Intent started(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /** The alert dialog with this title among those shown, or null. */
    private static AlertDialog shownAlert(String title) {
        // Titles are compared as strings, and the first shown alert that matches is returned.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private SettingActivity openSettings() {
        click(activity.findViewById(R.id.btn_setting));
        return follow(activity, SettingActivity.class);
    }

    /** Becomes a member as a user does: settings, premium, agree, register, and the store pays. */
    private void becomeMember() {
        SettingActivity settings = openSettings();
        click(settings.findViewById(R.id.btn_setting_premium));
        PremiumActivity premium = follow(settings, PremiumActivity.class);
        // Ticks the terms box; without it the register tap would not reach the store.
        click(premium.findViewById(R.id.check_register));
        PlayStore.setPays(true);
        click(premium.findViewById(R.id.btn_register));
        // isFinishing shows that the paid path reached the purchase callback.
        assertTrue(premium.isFinishing());
    }

    @Test
    public void settingsListAndPremiumButtons() {
        launch();
        SettingActivity settings = openSettings();
        ListView list = (ListView) settings.findViewById(R.id.lv_setting);
        assertEquals("Version 1.0", text(list.getAdapter().getView(0, null, list), R.id.tv_item));
        clickRow(list, 1);
        assertEquals(UsePolicyActivity.class.getName(), started(settings).getComponent().getClassName());
        clickRow(list, 2);
        // The app's store page; the quit-premium button later opens the same address.
        Uri store = Uri.parse("https://play.google.com/store/apps/details?id=jp.telnotro.stickershop");
        assertEquals(store, started(settings).getData());
        clickRow(list, 3);
        Intent facebook = started(settings);
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals("www.facebook.com", facebook.getData().getHost());
        // A non-member has no quit button; a member loses the register button and gets quit, which
        // leads to the store page.
        assertEquals(View.GONE, settings.findViewById(R.id.btn_setting_premium_quit).getVisibility());

        becomeMember();
        SettingActivity member = openSettings();
        assertEquals(View.GONE, member.findViewById(R.id.btn_setting_premium).getVisibility());
        click(member.findViewById(R.id.btn_setting_premium_quit));
        assertEquals(store, started(member).getData());
    }

    @Test
    public void premiumPurchaseNeedsTheAgreementAndAPaidAnswer() {
        launch();
        SettingActivity settings = openSettings();
        click(settings.findViewById(R.id.btn_setting_premium));
        PremiumActivity premium = follow(settings, PremiumActivity.class);

        click(premium.findViewById(R.id.acceptable_use_policy_access_btn));
        follow(premium, UsePolicyActivity.class);
        View clickHere = null;
        // Scans the touchable views for text beginning with "Click here", keeping the last match.
        for (View v : premium.getWindow().getDecorView().getTouchables()) {
            if (v instanceof TextView && ((TextView) v).getText().toString().startsWith("Click here")) {
                clickHere = v;
            }
        }
        click(clickHere);
        follow(premium, AboutPremiumActivity.class);

        // A paid answer is ready, but the box is unticked, so the tap never buys and membership
        // stays off.
        PlayStore.setPays(true);
        click(premium.findViewById(R.id.btn_register));
        assertFalse(UserData.getInstance().isMember());
        // Ticked but unpaid: a toast appears, membership stays off, and the screen stays open.
        PlayStore.setPays(false);
        ((CheckBox) premium.findViewById(R.id.check_register)).setChecked(true);
        click(premium.findViewById(R.id.btn_register));
        assertEquals("The purchase was not completed, so nothing changed.", ShadowToast.getTextOfLatestToast());
        assertFalse(UserData.getInstance().isMember());
        assertFalse(premium.isFinishing());

        // Ticked and paid: the user becomes a member, the screen finishes, the flag and ticket are
        // saved in the "pref" file, and capacity rises to 9999.
        PlayStore.setPays(true);
        click(premium.findViewById(R.id.btn_register));
        assertTrue(UserData.getInstance().isMember());
        assertTrue(premium.isFinishing());
        assertTrue(prefs("pref").getBoolean("isMember", false));
        assertEquals(UserData.getInstance().getTicket(), prefs("pref").getString("ticket", null));
        assertEquals(9999, UserData.getInstance().getCapacity());
    }

    @Test
    public void adsShowForANonMemberOnly() throws Exception {
        launch();
        LinearLayout ad = (LinearLayout) activity.findViewById(R.id.ll_ad);
        // A non-member gets an AdView as the ad container's first child.
        assertTrue(ad.getChildAt(0) instanceof AdView);
        becomeMember();
        // a new start reads the membership back from the preferences
        freshProcess();
        launch();
        assertTrue(UserData.getInstance().isMember());
        // A member's ad container is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_ad).getVisibility());
    }

    @Test
    public void aNonMemberStartFetchesATapjoyUserAndShowsTheNoticeOnce() {
        launch();
        // "not_user" only marks a missing value; a fetched user id starts with "U".
        String userId = prefs("Tapjoy_userID").getString("tapjoy_user_id", "not_user");
        assertTrue(userId.startsWith("U"));
        // The default comes back, so no expiration is stored for a new user.
        assertEquals("invalid ticket", prefs("Tapjoy_expirationDate").getString("tapjoy_expiration", "invalid ticket"));
        assertTrue(shownAlert("Get premium free with Tapjoy").isShowing());
        // Clearing the shown-dialog list lets the second launch prove that the notice is not shown
        // again and that the user id is kept.
        ShadowDialog.reset();
        launch();
        assertEquals(userId, prefs("Tapjoy_userID").getString("tapjoy_user_id", null));
        assertNull(shownAlert("Get premium free with Tapjoy"));
    }

    @Test
    public void anExpiredTapjoyPeriodIsClearedAndOffersPremiumOrTapjoy() {
        // Seeds a launch where the first notice has already been seen and an expiration with the
        // member flag is stored, so the period-ended notice is the alert under test.
        prefs("FirstTapjoyAdvertisement").edit().putBoolean("Launched", true).commit();
        prefs("Tapjoy_expirationDate").edit().putString("tapjoy_expiration", "1600000000000")
                .putBoolean("tapjoy_isMember", true).commit();
        launch();
        // Both stored keys are removed on launch.
        assertFalse(prefs("Tapjoy_expirationDate").contains("tapjoy_expiration"));
        assertFalse(prefs("Tapjoy_expirationDate").contains("tapjoy_isMember"));
        AlertDialog notice = shownAlert("Tapjoy period ended");
        assertEquals("Your Tapjoy membership period has ended.", shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the main looper so the offer dialog opened by the neutral button is showing.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // This offer dialog has no cancel button.
        assertEquals(View.GONE, offer.findViewById(R.id.cancel_menu).getVisibility());
        click(offer.findViewById(R.id.explain_tapjoy));
        assertFalse(offer.isShowing());
        assertEquals("Tapjoy offer wall", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPaidStickerOffersPremiumOrTapjoy() {
        StampDownloadFragment detail = openStickerOnNewArrivals(false);
        View menu = detail.getView().findViewById(R.id.btn_menu_dialog);
        assertEquals(View.GONE, detail.getView().findViewById(R.id.stamp_save).getVisibility());
        // Each opening moves the dialog image's level along the cycle 1, 2, 3, 1, since previous %
        // 3 + 1 turns 3 into 1 and 1 into 2. The first opening may show any of the three.
        int previous = 0;
        for (int i = 0; i < 3; i++) {
            click(menu);
            Dialog dialog = ShadowDialog.getLatestDialog();
            int level = ((ImageView) dialog.findViewById(R.id.downloadDialogImage)).getDrawable().getLevel();
            assertTrue(level >= 1 && level <= 3);
            assertTrue(previous == 0 || level == previous % 3 + 1);
            previous = level;
            click(dialog.findViewById(R.id.cancel_menu));
            assertFalse(dialog.isShowing());
        }

        click(menu);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Register closes the dialog and starts PremiumActivity from the main screen.
        click(dialog.findViewById(R.id.resist_premium));
        assertFalse(dialog.isShowing());
        assertEquals(PremiumActivity.class.getName(), started(activity).getComponent().getClassName());

        click(menu);
        // The explain button opens a second dialog whose OK button closes it and shows the
        // offer-wall toast.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.explain_tapjoy));
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        click(explanation.findViewById(R.id.ok_tapjoy));
        assertFalse(explanation.isShowing());
        assertEquals("Tapjoy offer wall", ShadowToast.getTextOfLatestToast());
    }
}
