/*
 * Runs the sticker shop's main screen: a header, four tab buttons that swap fragments in one
 * container, an ad strip, and handlers that send a sticker image to mail, messaging and social
 * apps. Fragments call back into it through the listener interfaces it implements. Each selection
 * records where the user is in the static STATE and PRE_STATE fields, then pushes a download
 * fragment with a back-stack entry. The back key reads those two fields, plus which tab button is
 * disabled, to set the state the screen returns to, while the platform pops the back stack. At
 * creation it restores member data from preferences, loads MyBox stamps from a local SQLite
 * database and lists apps that can receive mail or PNG images. It also requests a Tapjoy
 * connection and, for non-members only, fetches Tapjoy user data and builds an AdMob banner.
 */
package jp.telnotro.stickershop;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.google.analytics.tracking.android.EasyTracker;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyLog;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import jp.telnotro.stickershop.commonfragment.StampDownloadFragment;
import jp.telnotro.stickershop.commonfragment.StampListFragment;
import jp.telnotro.stickershop.contextmenu.IconContextMenu;
import jp.telnotro.stickershop.data.Category;
import jp.telnotro.stickershop.data.Stamp;
import jp.telnotro.stickershop.data.StampData;
import jp.telnotro.stickershop.data.StampThumbnail;
import jp.telnotro.stickershop.data.UserData;
import jp.telnotro.stickershop.database.DBOpenHelper;
import jp.telnotro.stickershop.mainfragment.MyBoxFragment;
import jp.telnotro.stickershop.mainfragment.NewArrivalsFragment;
import jp.telnotro.stickershop.mainfragment.RankingFragment;
import jp.telnotro.stickershop.mainfragment.SearchFragment;
import jp.telnotro.stickershop.scrollutils.HasImage;
import jp.telnotro.stickershop.tapjoy.TapjoyUserDateControl;
import jp.telnotro.stickershop.util.EvaluateGuideNotificationSetter;
import jp.telnotro.stickershop.util.ViewConsts;

/**
 * Implements the callback interfaces of its fragments, the banner listener and four Tapjoy
 * notifiers, so one instance receives all of these calls; many of the ad and Tapjoy callbacks
 * further down have empty bodies.
 */
public class MainActivity extends FragmentActivity implements
        HasImage,
        GestureDetector.OnGestureListener,
        NewArrivalsFragment.OnNewArrivalsListSelectedListener,
        MyBoxFragment.OnMyBoxStampSelectedListener,
        MyBoxFragment.OnMailAppClickedListener,
        MyBoxFragment.OnLOUNGEClickedListener,
        MyBoxFragment.OnLINEClickedListener,
        MyBoxFragment.OnFacebookClickedListener,
        MyBoxFragment.OnTwitterClickedListener,
        MyBoxFragment.OnWeChatClickedListener,
        MyBoxFragment.OnKakaoClickedListener,
        MyBoxFragment.OnOtherAppClickedListener,
        RankingFragment.OnRankingSelectedListener,
        SearchFragment.OnSearchSelectedListener,
        CustomEventBannerListener,
        TapjoyNotifier,
        TapjoySpendPointsNotifier,
        TapjoyDisplayAdNotifier,
        TapjoyEarnedPointsNotifier {

    /**
     * Log tag for this class.
     */
    private final String TAG = "MainActivity";

    /**
     * Short aliases for the layout size constants, used when sizing the AdMob banner and the
     * fallback banner image.
     */
    public final static int FP = ViewGroup.LayoutParams.FILL_PARENT;

    public final static int WC = ViewGroup.LayoutParams.WRAP_CONTENT;

    private static Context context;

    /**
     * Drawables for the loading and no-image thumbnail states, loaded once in onCreate and kept
     * static so list code can read them without holding this activity.
     */
    public static Drawable loadingIcon;

    public static Drawable noImageIcon;

    /**
     * Fed every touch in dispatchTouchEvent; of its callbacks only onFling acts and can report an
     * event as handled.
     */
    private GestureDetector gestureDetector;

    /**
     * getScrollState delegates to this static listener, so it must be set before that method is
     * called.
     */
    public static HasImage.ListViewOnScrollListener onScrollListener;

    // フラグメント
    private NewArrivalsFragment newArrivalsFragment;

    private RankingFragment rankingFragment;

    private SearchFragment searchFragment;

    private MyBoxFragment myBoxFragment;

    // ボタン

    private ImageButton mButtonNewArrivals;

    private ImageButton mButtonRanking;

    private ImageButton mButtonSearch;

    private ImageButton mButtonMyBox;

    private ImageButton mButtonSetting;

    // ヘッダに表示するテキスト
    private TextView tv_app_name;

    /**
     * Current screen as a ViewConsts code, static so fragments and this activity share it;
     * onKeyDown switches on it, and every tab click and selection callback rewrites it before
     * changing fragments.
     */
    public static int STATE = ViewConsts.STATE_NEWARRIVALS;

    /**
     * The state to return to from a download screen; selection callbacks set it to their own list
     * state before pushing a download fragment, and onKeyDown consults it in the download cases.
     */
    public static int PRE_STATE = ViewConsts.STATE_NEWARRIVALS;

    /**
     * Read by onKeyDown when the ranking tab is active: while true, backing out of a
     * single-sticker download goes to the pack download state instead of PRE_STATE.
     */
    public static boolean isPackFromBara = false;

    /**
     * One paging counter shared by every list: tab clicks and most back cases reset it to 0, and
     * each tap on an id-0 row increments it before the list loads that page, so switching lists
     * restarts from page 0.
     */
    public static int page = 0;

    private LinearLayout linearLayout1;

    /**
     * Filled once by initPackageManager; list positions double as menu item ids in
     * OnMailAppClicked and OnOtherAppClicked, so the lists must not change between building a menu
     * and handling its click.
     */
    List<ResolveInfo> mailAppInfoList;

    List<ResolveInfo> otherSendAppInfoList;

    PackageManager pm;

    /**
     * Holds the menu for the latest mail or other-app request; onCreateDialog turns it into the
     * dialog that showDialog displays.
     */
    IconContextMenu iconContextMenu = null;

    /**
     * Sticker file paths for the pending share; the menu click handlers read mailPath and
     * otherAppPath after the dialog is shown, which is why these are fields rather than locals.
     */
    private String mailPath;

    private String LINEPath;

    private String otherAppPath;

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog; Menu.FIRST is 1, so the mail
     * menu is 1 and the other-app menu is 2.
     */
    private static final int CONTEXT_MAILAPP_MENU_ID = Menu.FIRST;

    private static final int CONTEXT_OTHERAPP_MENU_ID = Menu.FIRST + 1;

    private String LOUNGEPath;

    /**
     * The "pref" file: member flag, ticket, stamp use count and the evaluation-notification flag
     * all live here, and setEvaluateGuideNotification reopens it before each write.
     */
    private SharedPreferences preferences;

    private SharedPreferences.Editor editor;

    private IWXAPI wechatApi;

    /**
     * App ID handed to both WXAPIFactory.createWXAPI and registerApp in registerToWeChat.
     */
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before setContentView, so this call comes directly
        // after super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main);

        // Tapjoyのログを有効化
        TapjoyLog.enableLogging(true);

        // ログ出力する場合
        Hashtable<String, String> flags = new Hashtable<String, String>();
        // The flags table turns on SDK logging for the connect request that follows.
        flags.put("enable_logging", "true");

        // The connection is requested for every user with the app ID and secret key strings; it
        // must come before getTapjoyConnectInstance below, which sets the earned-points notifier
        // on that instance.
        TapjoyConnect.requestTapjoyConnect(
                getApplicationContext(),
                "YOUR_TAPJOY_APP_ID",
                "YOUR_TAPJOY_SECRET_KEY",
                flags);

        // Registers this activity for earned-points callbacks; earnedTapPoints has an empty body,
        // so the notice has no effect here.
        TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(
                this);

        // android_idの取得
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The ANDROID_ID is only written to the log; nothing else in this method reads it.
        Log.v("ANDROID_ID", android_id);

        // Both Tapjoy preference files are opened for every user, but only the non-member branch
        // below passes them to TapjoyUserDateControl.
        tapjoy_user_id_preferences = getSharedPreferences("Tapjoy_userID",
                MODE_PRIVATE);

        tapjoy_expiration_date_preferences = getSharedPreferences(
                "Tapjoy_expirationDate", MODE_PRIVATE);

        // For non-members the Tapjoy user ID and expiration date are fetched into their preference
        // files, the stored ID is given to setUserID, the expiration is checked and a first ad is
        // shown, in that order.
        if (!UserData.getInstance().isMember()) {

            // TapjoyUserID取得
            TapjoyUserDateControl.httpGetTapjoyUserID(this, "Tapjoy_userID",
                    tapjoy_user_id_preferences);

            // 有効期限取得
            TapjoyUserDateControl.httpGetTapjoyExpiration(this,
                    "Tapjoy_expirationDate",
                    tapjoy_expiration_date_preferences);

            // userIDをsetuserIDで設定
            TapjoyConnect.getTapjoyConnectInstance().setUserID(TapjoyUserDateControl.getTapjoyDataUserID(this));

            Log.v("TapjoyUserID", "TapjoySetUserID" + TapjoyUserDateControl.getTapjoyDataUserID(this));

            // 有効期限チェックのため
            TapjoyUserDateControl.checkExpiration(this, this);

            // 初回広告
            TapjoyUserDateControl.showFirstTapjoyAdvertisement(this);

        }

        // 現在の画面状態を初期化
        STATE = ViewConsts.STATE_NEWARRIVALS;

        // ネットワークに接続されていない場合にtoastを表示
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and a non-null network may
        // still be disconnected; both cases show the same toast and startup continues either way.
        NetworkInfo nInfo = cm.getActiveNetworkInfo();
        if (nInfo == null) {
            Toast.makeText(this, "No Network Connection!", Toast.LENGTH_LONG)
                    .show();
        } else if (!nInfo.isConnected()) {
            Toast.makeText(this, "No Network Connection!", Toast.LENGTH_LONG)
                    .show();
        }

        // ロケールをセット
        Locale locale = Locale.getDefault();
        UserData.getInstance().setLocale(locale);

        // The "pref" file is loaded into the preferences field here and again in
        // setEvaluateGuideNotification.
        preferences = getSharedPreferences("pref", MODE_PRIVATE);

        // 前回会員フラグをユーザデータに設定
        UserData userData = UserData.getInstance();
        // Restores the saved member flag (false when absent) and ticket (null when absent) into
        // the UserData singleton and gives it the preferences object.
        userData.setPreferences(preferences);
        userData.setIsMember(preferences.getBoolean("isMember", false));
        userData.setTicket(preferences.getString("ticket", null));

        // 送信先アプリの一覧を取得
        initPackageManager();

        // マイボックスのスタンプデータを初期化
        initMyBoxStampData();

        // The two thumbnail drawables are loaded into the static fields shared with list code.
        Resources r = getResources();
        loadingIcon = r.getDrawable(R.drawable.loading_thumbnail);
        noImageIcon = r.getDrawable(R.drawable.noimage_thumbnail);

        // This activity serves as both the context and the listener; dispatchTouchEvent passes
        // every touch to the detector.
        gestureDetector = new GestureDetector(this, this);

        // 最初に表示させるフラグメントをセット
        FragmentManager manager = getSupportFragmentManager();
        // The first fragment is added rather than replaced because the container starts empty;
        // later tab clicks replace it. It matches the STATE set above and the button states from
        // initButtonEnabled.
        FragmentTransaction ft = manager.beginTransaction();
        newArrivalsFragment = new NewArrivalsFragment();
        ft.add(R.id.fl_fragment, newArrivalsFragment);
        ft.commit();

        // ヘッダの文字列を初期化
        tv_app_name = (TextView) findViewById(R.id.tv_app_name);

        // Order matters: the four tab init methods assign the button fields, and initButtonEnabled
        // and every click listener touch all four, so initButtonEnabled must run after them;
        // initAdView only needs the ll_ad container from the layout.
        initMyBoxButton();
        initNewArrivalsButton();
        initRankingButton();
        initSearchButton();
        initButtonEnabled();
        initSettingButton();
        initAdView();

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Analytics activity start and stop are paired with onStart and onStop; the tab clicks
        // also send extra starts.
        EasyTracker.getInstance().activityStart(this);
    }

    protected void onResume() {
        super.onResume();

        // Forwards resume, pause and destroy to HasImage.Util with this activity.
        HasImage.Util.onResume(this);
    }

    protected void onPause() {
        super.onPause();

        HasImage.Util.onPause(this);

        // Display-ad auto refresh is switched off each time the activity goes to the background.
        TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(false);
    }

    @Override
    protected void onStop() {
        super.onStop();

        EasyTracker.getInstance().activityStop(this);
    }

    protected void onDestroy() {
        super.onDestroy();

        // The AdView exists only for non-members, so it may be null here.
        if (adView != null) {
            adView.destroy();
        }

        HasImage.Util.onDestroy(this);

        // Resets the shared static state so a later instance does not begin from a stale screen
        // code; onCreate resets it too.
        STATE = ViewConsts.STATE_NEWARRIVALS;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public int getScrollState() {
        // Delegates to the static listener field, which must be set before this is called.
        return onScrollListener.getScrollState();
    }

    /**
     * 戻るボタン（ハードウェアキー）の挙動を変更する
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the back key is handled, and the event is never consumed: the switch rewrites
        // STATE, PRE_STATE, page and isPackFromBara to match the screen the back press leads to,
        // then always falls through to super.onKeyDown so the platform's back handling still runs.
        // Top-level list states need no change.
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:

                switch (STATE) {

                    case ViewConsts.STATE_MYBOX_ALL:
                    case ViewConsts.STATE_MYBOX_FAV:
                    case ViewConsts.STATE_MYBOX_HISTORY:
                    case ViewConsts.STATE_NEWARRIVALS:
                    case ViewConsts.STATE_RANKING_FREE:
                    case ViewConsts.STATE_RANKING_PAID:
                    case ViewConsts.STATE_SEARCH_CATEGORY:

                        break;

                    // Back from word results shows the category list again, resets paging and
                    // resets PRE_STATE as well; the three category cases below leave PRE_STATE
                    // unchanged.
                    case ViewConsts.STATE_SEARCH_WORD: // SearchFragment -> SearchWord

                        page = 0;

                        searchFragment.changeHeaderViewSearch(true);
                        searchFragment.showCategoryListFragment();
                        PRE_STATE = ViewConsts.STATE_SEARCH_CATEGORY;
                        STATE = ViewConsts.STATE_SEARCH_CATEGORY;

                        break;

                    case ViewConsts.STATE_SEARCH_CATEGORY_ONE:

                        page = 0;

                        searchFragment.changeHeaderViewSearch(true);
                        searchFragment.showCategoryListFragment();
                        STATE = ViewConsts.STATE_SEARCH_CATEGORY;

                        break;

                    case ViewConsts.STATE_SEARCH_CATEGORY_PACK: // SearchFragment -> PackList

                        page = 0;

                        searchFragment.changeHeaderViewSearch(true);
                        searchFragment.showCategoryListFragment();
                        STATE = ViewConsts.STATE_SEARCH_CATEGORY;

                        break;

                    case ViewConsts.STATE_SEARCH_CATEGORY_FEATURE: // SearchFragment -> FeatureList

                        page = 0;

                        searchFragment.changeHeaderViewSearch(true);
                        searchFragment.showCategoryListFragment();
                        STATE = ViewConsts.STATE_SEARCH_CATEGORY;

                        break;

                    // Pack download. The active tab is the disabled button, so each branch tests
                    // which button is off: the new-arrivals tab goes to the single-sticker state;
                    // the search tab depends on PRE_STATE; the ranking tab clears isPackFromBara.
                    // With the MyBox tab active no branch matches and STATE is unchanged.
                    case ViewConsts.STATE_STAMP_DOWNLOAD_PACK: // SearchFragment -> PackList -> PackDownload

                        if (!mButtonNewArrivals.isEnabled()) {
                            // Newボタンからやってきた時の処理

                            Log.v(TAG, "!mButtonNewArrivals.isEnabled()");

                            STATE = ViewConsts.STATE_STAMP_DOWNLOAD_BARA;
                        } else if (!mButtonSearch.isEnabled()) {
                            // Searchボタンからやってきた時の処理

                            Log.v(TAG, "!mButtonSearch.isEnabled()");

                            // Example: when PRE_STATE holds STATE_STAMP_DOWNLOAD_FEATURE, STATE
                            // becomes STATE_STAMP_DOWNLOAD_BARA and this break leaves the whole
                            // switch at once, skipping the pack-list check below.
                            if (PRE_STATE == ViewConsts.STATE_STAMP_DOWNLOAD_FEATURE) { // NewArrivalsFragment ->
                                                   // ViewFlipper ->
                                                   // DownloadFragment ->
                                                   // SearchFragmentの処理を継続
                                STATE = ViewConsts.STATE_STAMP_DOWNLOAD_BARA;
                                break;
                            }

                            // Coming from the pack list, STATE returns to
                            // STATE_SEARCH_CATEGORY_PACK with changeHeaderViewSearch(false), and
                            // PRE_STATE points at the category list for the following back press.
                            if (PRE_STATE == ViewConsts.STATE_SEARCH_CATEGORY_PACK) {
                                searchFragment.changeHeaderViewSearch(false);
                                STATE = PRE_STATE;
                                PRE_STATE = ViewConsts.STATE_SEARCH_CATEGORY;
                            }

                        } else if (!mButtonRanking.isEnabled()) {
                            // rankingボタンからやってきた時の処理

                            Log.v(TAG, "!mButtonRanking.isEnabled()");

                            // Ranking tab: the pack flag is cleared and the screen is treated as a
                            // single-sticker download.
                            isPackFromBara = false;

                            STATE = ViewConsts.STATE_STAMP_DOWNLOAD_BARA;
                        }

                        break;

                    // PRE_STATE tells whether the new-arrivals flipper or the search feature list
                    // opened this feature download; any value other than STATE_NEWARRIVALS is
                    // treated as search.
                    case ViewConsts.STATE_STAMP_DOWNLOAD_FEATURE: // SearchFragment or NewArrivalsFragment ->
                             // ViewFlipper -> ViewFlipperDetail -> Download

                        if (PRE_STATE == ViewConsts.STATE_NEWARRIVALS) {
                            // NewArrivalsFragmentからやってきた時の処理

                            STATE = ViewConsts.STATE_NEWARRIVALS;

                        } else {
                            // Searchにやってきた時の処理

                            PRE_STATE = ViewConsts.STATE_SEARCH_CATEGORY;
                            STATE = ViewConsts.STATE_SEARCH_CATEGORY_FEATURE;
                        }

                        break;

                    // Single-sticker download, reached from most lists; the branches below pick
                    // the return state by the active tab and PRE_STATE.
                    case ViewConsts.STATE_STAMP_DOWNLOAD_BARA: // (Tab) -> Detail -> Download or Download

                        if (!mButtonNewArrivals.isEnabled()) {
                            // Newボタンからやってきた時の処理

                            Log.v(TAG, "!mButtonNewArrivals.isEnabled()");

                            // Example: when a feature download opened this sticker, PRE_STATE is
                            // STATE_STAMP_DOWNLOAD_FEATURE, so STATE returns to it and PRE_STATE
                            // becomes STATE_NEWARRIVALS, which the feature case maps to the
                            // new-arrivals list on the next back press.
                            if (PRE_STATE == ViewConsts.STATE_STAMP_DOWNLOAD_FEATURE) {
                                // NewArrivalsFragment -> ViewFlipper ->
                                // DownloadFragmentの処理を継続
                                STATE = PRE_STATE;
                                PRE_STATE = ViewConsts.STATE_NEWARRIVALS;

                            } else {
                                STATE = ViewConsts.STATE_NEWARRIVALS;
                                PRE_STATE = ViewConsts.STATE_NEWARRIVALS;
                            }

                        } else if (!mButtonSearch.isEnabled()) {
                            // Searchボタンからやってきた時の処理

                            Log.v(TAG, "!mButtonSearch.isEnabled()");

                            // Search tab: return to a feature download, to word results when
                            // PRE_STATE is STATE_SEARCH_WORD, or otherwise to the pack download.
                            if (PRE_STATE == ViewConsts.STATE_STAMP_DOWNLOAD_FEATURE) {
                                // SearchFragment -> ViewFlipper ->
                                // DownloadFragmentの処理を継続
                                STATE = PRE_STATE;
                                PRE_STATE = ViewConsts.STATE_SEARCH_CATEGORY_FEATURE;

                            } else if (PRE_STATE == ViewConsts.STATE_SEARCH_WORD) {
                                STATE = ViewConsts.STATE_SEARCH_WORD;

                            } else {
                                // Otherwise the sticker came from a pack, so STATE steps back to
                                // the pack download and PRE_STATE points at the pack list, which
                                // the pack case then restores.
                                STATE = ViewConsts.STATE_STAMP_DOWNLOAD_PACK;
                                PRE_STATE = ViewConsts.STATE_SEARCH_CATEGORY_PACK;
                            }

                        } else {

                            Log.v(TAG, "MainActivity.isPackFromBara : " + isPackFromBara);

                            if (!mButtonRanking.isEnabled()) {
                                // rankingボタンからやってきた時の処理

                                Log.v(TAG, "!mButtonRanking.isEnabled()");

                                // Example: after tapping a free sticker, onRankingSelected left
                                // PRE_STATE at STATE_RANKING_FREE, so with isPackFromBara false
                                // this back press restores STATE_RANKING_FREE.
                                if (isPackFromBara) {
                                    STATE = ViewConsts.STATE_STAMP_DOWNLOAD_PACK;

                                } else {
                                    STATE = PRE_STATE;
                                }

                            } else {

                                // With the MyBox tab active, STATE keeps the download code and
                                // only the flag is cleared.
                                isPackFromBara = false;
                            }
                        }
                        break;
                }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // The detector sees each event first; because of the short-circuit ||, an event it reports
        // as handled (a fling that onFling accepts) is not passed to super and never reaches the
        // views.
        if (gestureDetector.onTouchEvent(event)
                || super.dispatchTouchEvent(event)) {

            return true;

        } else {

            return false;
        }
    }

    /**
     * Every tab button follows the same steps: clear the back stack, set STATE and the header
     * text, disable itself and enable the other three, then replace the container with a new
     * fragment. The disabled button marks the active tab for onKeyDown. This tab, unlike the
     * others, leaves page untouched.
     */
    public void initMyBoxButton() {

        mButtonMyBox = (ImageButton) findViewById(R.id.btn_mybox);
        mButtonMyBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // An analytics activity start is sent on every tab tap, on top of the one sent in
                // onStart.
                EasyTracker.getInstance().activityStart(MainActivity.this);

                // Clearing first drops every download or search entry pushed under the previous
                // tab, so a back press on the new tab cannot pop them back.
                resetBackStack();

                STATE = ViewConsts.STATE_MYBOX_ALL;

                tv_app_name.setText("MyBox");

                mButtonMyBox.setEnabled(false);
                mButtonNewArrivals.setEnabled(true);
                mButtonRanking.setEnabled(true);
                mButtonSearch.setEnabled(true);

                myBoxFragment = new MyBoxFragment();

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.fl_fragment, myBoxFragment);
                ft.commit();
            }
        });
    }

    public void initNewArrivalsButton() {

        mButtonNewArrivals = (ImageButton) findViewById(R.id.btn_new);
        mButtonNewArrivals.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                EasyTracker.getInstance().activityStart(MainActivity.this);

                resetBackStack();

                STATE = ViewConsts.STATE_NEWARRIVALS;

                tv_app_name.setText("NewArrivals");

                mButtonMyBox.setEnabled(true);
                mButtonNewArrivals.setEnabled(false);
                mButtonRanking.setEnabled(true);
                mButtonSearch.setEnabled(true);

                // The new list starts from the first page.
                page = 0;

                newArrivalsFragment = new NewArrivalsFragment();

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.fl_fragment, newArrivalsFragment);
                ft.commit();
            }
        });
    }

    /**
     * Matches the new-arrivals fragment that onCreate adds: only that tab starts disabled.
     */
    public void initButtonEnabled() {

        mButtonMyBox.setEnabled(true);
        mButtonNewArrivals.setEnabled(false);
        mButtonRanking.setEnabled(true);
        mButtonSearch.setEnabled(true);
    }

    public void initRankingButton() {

        mButtonRanking = (ImageButton) findViewById(R.id.btn_ranking);
        mButtonRanking.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                EasyTracker.getInstance().activityStart(MainActivity.this);

                resetBackStack();

                // The ranking tab always opens in the paid state.
                STATE = ViewConsts.STATE_RANKING_PAID;

                tv_app_name.setText("Ranking");

                mButtonMyBox.setEnabled(true);
                mButtonNewArrivals.setEnabled(true);
                mButtonRanking.setEnabled(false);
                mButtonSearch.setEnabled(true);

                page = 0;

                rankingFragment = new RankingFragment();

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.fl_fragment, rankingFragment);
                ft.commit();
            }
        });
    }

    public void initSearchButton() {

        mButtonSearch = (ImageButton) findViewById(R.id.btn_search);
        mButtonSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                EasyTracker.getInstance().activityStart(MainActivity.this);

                resetBackStack();

                STATE = ViewConsts.STATE_SEARCH_CATEGORY;

                tv_app_name.setText("Search");

                mButtonMyBox.setEnabled(true);
                mButtonNewArrivals.setEnabled(true);
                mButtonRanking.setEnabled(true);
                mButtonSearch.setEnabled(false);

                page = 0;

                searchFragment = new SearchFragment();

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.fl_fragment, searchFragment);
                ft.commit();
            }
        });
    }

    /**
     * Pops to the first back-stack entry inclusively, emptying the whole stack in one call. When
     * there is nothing to pop, the lookup of entry 0 throws one of the two caught exceptions, so
     * the call does nothing.
     */
    private void resetBackStack() {

        try {

            FragmentManager.BackStackEntry entry = getSupportFragmentManager()
                    .getBackStackEntryAt(0);

            getSupportFragmentManager().popBackStack(entry.getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);

        } catch (NullPointerException npe) {

        } catch (IndexOutOfBoundsException ioobe) {

        }
    }

    /**
     * Opens SettingActivity on top; no state, page or button changes.
     */
    public void initSettingButton() {

        mButtonSetting = (ImageButton) findViewById(R.id.btn_setting);
        mButtonSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Receives the scaled Tapjoy display ad in getDisplayAdResponse.
     */
    View adTapjoy;

    private AdView adView;

    private ImageView iv_housead_fake; // 会員でない場合に表示される広告風画像

    /**
     * 広告を初期化する
     */
    public void initAdView() {

        // ll_ad holds the banner. Members get the container hidden and no AdView at all, which is
        // why onDestroy checks adView for null.
        linearLayout1 = (LinearLayout) this.findViewById(R.id.ll_ad);

        if (!UserData.getInstance().isMember()) {

            // AdMobの初期化
            adView = new AdView(this, new AdSize(FP, WC),
                    "YOUR_ADMOB_PUBLISHER_ID");

            // The emulator and two fixed device IDs are registered as test devices for this
            // request.
            AdRequest adRequest = new AdRequest();
            adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
            adRequest.addTestDevice("6D9770D42809EEE1E5FB7BD91DDE6080");

            adRequest.addTestDevice("C75AF9F3597143F1707BB3EFC900629C");

            adView.loadAd(adRequest);
            linearLayout1.addView(adView);

            // 広告を取得できなかった場合に表示する画像を設定
            iv_housead_fake = new ImageView(this);
            // Example: at density 2.0 the fallback image is 100 px tall, i.e. 50 dp, at full
            // width. It is only built here; onReceivedAd adds it when called with a null view, and
            // tapping it opens PremiumActivity.
            float density = getResources().getDisplayMetrics().density;
            iv_housead_fake.setLayoutParams(new LinearLayout.LayoutParams(FP, (int) (density * 50)));
            iv_housead_fake.setImageResource(R.drawable.premium_bannar);
            iv_housead_fake.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(MainActivity.this, PremiumActivity.class);
                    startActivity(intent);
                }
            });

        } else {

            linearLayout1.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the MyBox and favourite lists from user_stamp_table. Rows whose is_deleted is not 0
     * are skipped; each kept Stamp goes into the MyBox list, and the same object also into
     * favourites when is_favorite is 1. An empty table yields two empty lists. On SQLiteException
     * the error is logged and UserData keeps whatever lists it had.
     */
    public void initMyBoxStampData() {

        // Each database method here opens its own helper on stamp.db at version 1.
        DBOpenHelper helper = new DBOpenHelper(
                getApplicationContext(), "stamp.db", null, 1);

        try {

            SQLiteDatabase db = helper.getWritableDatabase();

            Cursor cursor = db.rawQuery("SELECT * FROM user_stamp_table;", null);

            StampData mStampData = new StampData();
            StampData fStampData = new StampData();

            if (cursor.moveToFirst()) {

                do {

                    // is_deleted列のデータを取得
                    int is_deleted = cursor.getInt(cursor.getColumnIndex("is_deleted"));

                    if (is_deleted == 0) {

                        // データを追加

                        int stamp_id = cursor.getInt(cursor.getColumnIndex("stamp_id"));

                        String title = cursor.getString(cursor.getColumnIndex("title"));
                        String thumbnail_url = cursor.getString(cursor.getColumnIndex("thumbnail_url"));
                        String category_name = cursor.getString(cursor.getColumnIndex("category_name"));
                        String description = cursor.getString(cursor.getColumnIndex("description"));
                        String pack_id = cursor.getString(cursor.getColumnIndex("pack_id"));
                        String pack_name = cursor.getString(cursor.getColumnIndex("pack_name"));
                        int is_favorite = cursor.getInt(cursor.getColumnIndex("is_favorite"));

                        Stamp stamp = new Stamp();
                        // Stamp holds strings, so numeric columns are converted: is_favorite 1
                        // becomes "1". The file path comes from thumbnail_url, not from a separate
                        // column.
                        stamp.setId(String.valueOf(stamp_id));
                        stamp.setTitle(title);
                        stamp.setThumbnailUrl(thumbnail_url);
                        stamp.setDescription(description);
                        stamp.setCategoryName(category_name);
                        stamp.setPackId(pack_id);
                        stamp.setPackName(pack_name);
                        stamp.setIsFavorite(String.valueOf(is_favorite));
                        stamp.setIsDeleted(String.valueOf(is_deleted));
                        stamp.setFilePath(thumbnail_url);

                        mStampData.addStampList(stamp);

                        // The favourite list shares Stamp objects with the MyBox list rather than
                        // copying them.
                        if (is_favorite == 1) {
                            fStampData.addStampList(stamp);
                        }
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();

            UserData.getInstance().setMyBoxStampData(mStampData);
            UserData.getInstance().setFavoriteStampData(fStampData);

        } catch (SQLiteException e) {

            Log.e(TAG, "SQLiteException e : " + e);
        }
    }

    /**
     * History rows: the price column holds the free or paid text that addMyBoxHistoryData wrote,
     * and only the free text is read as free.
     */
    public void initMyBoxHistoryData() {

        DBOpenHelper helper = new DBOpenHelper(
                getApplicationContext(), "stamp.db", null, 1);

        try {

            SQLiteDatabase db = helper.getWritableDatabase();

            // Every history row is read in table order with no filter.
            Cursor cursor = db.rawQuery("SELECT * FROM user_history_table;", null);

            List<StampThumbnail> historyStampList = new ArrayList<StampThumbnail>();

            if (cursor.moveToFirst()) {

                do {

                    // データを追加

                    int stamp_id = cursor.getInt(cursor.getColumnIndex("stamp_id"));

                    String title = cursor.getString(cursor.getColumnIndex("title"));
                    String thumbnail_url = cursor.getString(cursor.getColumnIndex("thumbnail_url"));
                    String price = cursor.getString(cursor.getColumnIndex("price"));

                    StampThumbnail stamp = new StampThumbnail();
                    stamp.setId(String.valueOf(stamp_id));
                    stamp.setTitle(title);
                    stamp.setThumbnailUrl(thumbnail_url);
                    // Example: a row written with the stamp_pay text gives false; any text other
                    // than the stamp_free string, including null, also gives false.
                    stamp.setIsFree(getResources().getString(R.string.stamp_free).equals(price));

                    historyStampList.add(stamp);

                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();

            // Replaces the whole history list in UserData; an empty table gives an empty list.
            UserData.getInstance().setHistoryItemData(historyStampList);

        } catch (SQLiteException e) {

            Log.e(TAG, "SQLiteException e : " + e);
        }
    }

    /**
     * Fills both app lists once, from onCreate: the mailto SENDTO query finds mail clients and the
     * ACTION_SEND image/png query finds every app that accepts a PNG. MATCH_DEFAULT_ONLY limits
     * both to activities that accept CATEGORY_DEFAULT. Apps installed later appear only after the
     * activity is created again.
     */
    public void initPackageManager() {

        pm = getPackageManager();

        // メール送信アプリと画像送信アプリの一覧を取得する

        Intent mailAppIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:"));

        Intent otherSendAppIntent = new Intent(Intent.ACTION_SEND);
        otherSendAppIntent.setType("image/png");

        // The PNG list feeds the other-app menu and the LINE, Facebook, Twitter, WeChat and Kakao
        // lookups; the mail list feeds the mail menu and the filter in OnOtherAppClicked.
        otherSendAppInfoList = pm.queryIntentActivities(otherSendAppIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        mailAppInfoList = pm.queryIntentActivities(mailAppIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
    }

    /**
     * Adds an item only once: if UserData already contains it, nothing is written. Otherwise it
     * goes into memory and into user_history_table. There is no catch here, so a database error
     * reaches the caller.
     */
    public void addMyBoxHistoryData(StampThumbnail item) {

        if (!UserData.getInstance().historyItemDataContains(item)) {

            UserData.getInstance().addHistoryItemData(item);

            DBOpenHelper helper = new DBOpenHelper(
                    getApplicationContext(), "stamp.db", null, 1);

            SQLiteDatabase db = helper.getWritableDatabase();

            String query = "INSERT INTO user_history_table"
                    + "(stamp_id, title, thumbnail_url, price) values(?, ?, ?, ?);";

            String s = "";

            // The price column stores the stamp_free or stamp_pay resource text, the same text
            // initMyBoxHistoryData compares against when reading back.
            if (item.getIsFree()) {

                s = getResources().getString(R.string.stamp_free);

            } else {

                s = getResources().getString(R.string.stamp_pay);
            }

            db.execSQL(query, new Object[] { item.getId(), item.getTitle(), item.getThumbnailUrl(), s });
            db.close();
        }
    }

    public void showDBData() {

        DBOpenHelper helper = new DBOpenHelper(
                getApplicationContext(), "stamp.db", null, 1);

        try {

            SQLiteDatabase db = helper.getWritableDatabase();

            Cursor cursor = db.rawQuery("SELECT * FROM user_stamp_table;", null);

            if (cursor.moveToFirst()) {

                do {

                    // _id
                    int id2 = cursor.getInt(cursor.getColumnIndex("_id"));

                    // stamp_id
                    int stamp_id = cursor.getInt(cursor.getColumnIndex("stamp_id"));

                    // title
                    String title = cursor.getString(cursor.getColumnIndex("title"));

                    // is_free
                    int is_free = cursor.getInt(cursor.getColumnIndex("is_free"));

                    // thumbnail_url
                    String thumbnail_url = cursor.getString(cursor
                            .getColumnIndex("thumbnail_url"));

                    // is_new
                    int is_new = cursor.getInt(cursor.getColumnIndex("is_new"));

                    // is_copyright
                    int is_copyright = cursor.getInt(cursor.getColumnIndex("is_copyright"));

                    // description
                    String description = cursor.getString(cursor.getColumnIndex("description"));

                    // category_id
                    int category_id = cursor.getInt(cursor.getColumnIndex("category_id"));

                    // category_name
                    String category_name = cursor.getString(cursor.getColumnIndex("category_name"));

                    // pack_id
                    int pack_id = cursor.getInt(cursor.getColumnIndex("pack_id"));

                    // pack_name
                    String pack_name = cursor.getString(cursor.getColumnIndex("pack_name"));

                    // is_favorite
                    int is_favorite = cursor.getInt(cursor.getColumnIndex("is_favorite"));

                    // file_path
                    String file_path = cursor.getString(cursor.getColumnIndex("file_path"));

                    // is_deleted
                    int is_deleted = cursor.getInt(cursor.getColumnIndex("is_deleted"));

                } while (cursor.moveToNext());
            }

            db.close();

        } catch (SQLiteException e) {

            Log.e(TAG, "SQLiteException e : " + e);
        }
    }

    /**
     * Counts a use toward the evaluation notice, then shows a chooser of mail apps. The chosen
     * entry gets the sticker file through ACTION_SEND as image/png, aimed at that exact activity.
     */
    @Override
    public void OnMailAppClicked(Stamp stamp) { // メールアプリ選択時

        // 評価ガイド通知を設定
        setEvaluateGuideNotification();

        File dir = new File(Environment.getExternalStorageDirectory(),
                getResources().getString(R.string.app_name));

        if (!dir.exists()) {
            dir.mkdir();
        }

        // The file is expected at <external storage>/<app_name>/sticker_<id>.png; this method
        // creates only the directory, never the file.
        File mailf = new File(dir, "sticker_" + stamp.getId() + ".png");
        mailPath = mailf.getAbsolutePath();

        iconContextMenu = new IconContextMenu(MainActivity.this,
                CONTEXT_MAILAPP_MENU_ID);

        // counter is each entry's position in mailAppInfoList and becomes the menu item id, so
        // onClick can fetch the entry with get(menuId). It advances for every entry, including one
        // whose icon lookup failed and was left out of the menu.
        int counter = 0;

        if (mailAppInfoList != null) {
            for (ResolveInfo ri : mailAppInfoList) {
                Drawable icon = null;
                if (ri.loadLabel(pm).toString() != null) {
                    try {

                        icon = pm
                                .getApplicationIcon(ri.activityInfo.packageName);

                        iconContextMenu.addItem(getResources(), ri.loadLabel(pm)
                                .toString(), icon, counter);

                    } catch (PackageManager.NameNotFoundException e) {

                        e.printStackTrace();
                    }

                } else {

                    iconContextMenu.addItem(getResources(), "NoName", icon,
                            0);
                }

                counter++;
            }
        }

        else {

            // A null list shows the OpenAPP toast, yet the menu dialog is still requested below.
            Toast.makeText(this, getResources().getString(R.string.OpenAPP),
                    Toast.LENGTH_SHORT)
                    .show();
        }

        iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {

            @Override
            public void onClick(int menuId) {

                try {

                    // menuId is the list position recorded by counter above.
                    ResolveInfo ri = mailAppInfoList.get(menuId);

                    Intent mIntent = new Intent();

                    Uri fileUri = Uri.fromFile(new File(mailPath));

                    mIntent.setAction(android.content.Intent.ACTION_SEND);
                    mIntent.setType("image/png");
                    mIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    mIntent.setClassName(ri.activityInfo.packageName,
                            ri.activityInfo.name);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(mIntent);

                } catch (Exception e) {

                    // Any failure, including no activity able to take the intent, ends in the Open
                    // toast instead of a crash.
                    Log.e("CLASSNAME", "失敗");

                    Toast.makeText(
                            MainActivity.this,
                            getResources().getString(R.string.Open),
                            Toast.LENGTH_SHORT)
                            .show();
                }

            }
        });

        // The id is matched in onCreateDialog, which builds the dialog from iconContextMenu.
        showDialog(CONTEXT_MAILAPP_MENU_ID);
    }

    /**
     * Counts a use, makes a copy of the sticker with pixels of one exact colour cleared, writes it
     * to the app-private file LOUNGE_SEND.png and sends it to AuthCheckActivity of the package
     * named below when version code 6 or later is installed; otherwise that package's store page
     * opens.
     */
    @Override
    public void OnLOUNGEClicked(Stamp stamp) {

        // 評価ガイド通知の設定
        setEvaluateGuideNotification();

        File dir = new File(Environment.getExternalStorageDirectory(),
                getResources().getString(R.string.app_name));

        if (!dir.exists()) {
            dir.mkdir();
        }

        File loungef = new File(dir, "sticker_" + stamp.getId() + ".png");
        LOUNGEPath = loungef.getAbsolutePath();

        Bitmap bitmap = BitmapFactory.decodeFile(LOUNGEPath);

        // ここからLOUNGE流し込み用の処理
        Bitmap getLOUNGEbitmap = BitmapFactory.decodeFile(LOUNGEPath);

        Bitmap.Config conf = getLOUNGEbitmap.getConfig();

        // The decoded bitmap is immutable, and setPixels needs a mutable bitmap, so the pixels are
        // edited on an ARGB_8888 copy.
        Bitmap sendLOUNGEbitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        int width = sendLOUNGEbitmap.getWidth();
        int height = sendLOUNGEbitmap.getHeight();

        // Pixels are stored row by row, so pixel (w, h) sits at h * width + w; with width 200,
        // pixel (3, 2) is index 403. Only exact matches of argb(254, 254, 254, 254) become 0,
        // fully transparent; other light pixels are kept.
        int pixels[] = new int[width * height];
        sendLOUNGEbitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // 白い背景を透明にする
        for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w++) {
                if (pixels[(h * width) + w] == Color
                        .argb(254, 254, 254, 254)) {
                    pixels[(h * width) + w] = 0;
                }
            }
        }

        // 白い背景を消す処理の続き
        sendLOUNGEbitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        try {

            // The file goes to private app storage in world-readable mode so the receiving app can
            // open it through the file Uri below; PNG is lossless, so the quality value 100 has no
            // effect.
            FileOutputStream LOUNGEbitmapf = openFileOutput("LOUNGE_SEND.png",
                    MODE_WORLD_READABLE);

            sendLOUNGEbitmap.compress(Bitmap.CompressFormat.PNG, 100,
                    LOUNGEbitmapf);

            // Stream閉じ忘れるとメモリリークします

            LOUNGEbitmapf.close();

        } catch (FileNotFoundException e1) {

            e1.printStackTrace();

        } catch (IOException e2) {

            e2.printStackTrace();

        } catch (Exception e3) {

            e3.printStackTrace();
        }
        // ここまでLOUNGE流し込み用の処理

        PackageManager pm = getPackageManager();

        // A version code below 6 throws the same NameNotFoundException as a missing package, so
        // both cases end in the store page.
        try {

            // LOUNGEのパッケージ名を指定
            pm.getApplicationInfo("jp.telnotro.lounge", 0);

            // LOUNGEのバージョンを取得
            PackageInfo loungePI = pm.getPackageInfo("jp.telnotro.lounge", PackageManager.GET_META_DATA);

            // バージョンチェック
            if (loungePI.versionCode < 6) {

                // 6より小さければ例外を発生させる
                throw new PackageManager.NameNotFoundException();

            } else {

                try {

                    // getFileStreamPath resolves the same private file that openFileOutput wrote
                    // above.
                    Uri fileUri = Uri.fromFile(getApplicationContext()
                            .getFileStreamPath("LOUNGE_SEND.png"));

                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    intent.setType("image/png");
                    intent.setClassName("jp.telnotro.lounge",
                            "jp.telnotro.lounge.AuthCheckActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                } catch (Exception e) {

                    Toast.makeText(this,
                            getResources().getString(R.string.Open),
                            Toast.LENGTH_SHORT).show();
                }
            }

        } catch (PackageManager.NameNotFoundException e) {

            // Reached when the package is missing or too old; a failure to start the installed app
            // is handled by the inner catch instead.
            Uri uri = Uri.parse("market://details?id=jp.telnotro.lounge");

            Intent it = new Intent(android.content.Intent.ACTION_VIEW, uri);

            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(it);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void OnLINEClicked(Stamp stamp) {

        // Sends the sticker file to the LINE send activity found in the PNG list, or opens a store
        // search when that cannot be resolved. Unlike the mail, LOUNGE and other-app paths it does
        // not count toward the evaluation notice, and it resets STATE and PRE_STATE to the
        // new-arrivals codes.
        LINEPath = "line://msg/image";

        File dir = new File(Environment.getExternalStorageDirectory(),
                getResources().getString(R.string.app_name));

        if (!dir.exists()) {
            dir.mkdir();
        }

        File stampFilePath = new File(dir, "sticker_" + stamp.getId() + ".png");

        LINEPath = LINEPath + stampFilePath.getAbsolutePath();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(myBoxFragment);
        STATE = ViewConsts.STATE_NEWARRIVALS;
        PRE_STATE = ViewConsts.STATE_NEWARRIVALS;

        String linePackageName = "";
        String lineClassName = "";

        if (otherSendAppInfoList != null) {

            // If several entries share the package, the last one wins. With no match the names
            // stay empty, the explicit component resolves to nothing, checkImplicitIntent returns
            // false and the store search opens.
            for (ResolveInfo ri : otherSendAppInfoList) {
                // LINEのアクティビティを探す
                if (ri.activityInfo.packageName.equals("jp.naver.line.android")) {
                    linePackageName = ri.activityInfo.packageName;
                    lineClassName = ri.activityInfo.name;
                }
            }
        }

        Uri uri = Uri.fromFile(stampFilePath);

        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setClassName(linePackageName, lineClassName);

        intent.setType("image/png");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (checkImplicitIntent(getApplicationContext(), intent)) {

            startActivity(intent);

        } else {

            Uri u = Uri.parse("market://search?q=line");

            Intent i = new Intent(android.content.Intent.ACTION_VIEW, u);

            startActivity(i);

        }
    }

    /**
     * Finds the Facebook send activity as the LINE handler does, then queries that explicit intent
     * and acts only on the first result whose activity name contains "facebook". If no result
     * matches, the method returns without opening anything.
     */
    @Override
    public void OnFacebookClicked(Stamp stamp) {

        Log.v(TAG, "OnFacebookClicked");

        File dir = new File(Environment.getExternalStorageDirectory(),
                getResources().getString(R.string.app_name));

        // 格納先
        if (!dir.exists()) {

            dir.mkdir();
        }

        File stampFilePath = new File(dir, "sticker_" + stamp.getId() + ".png");

        String facebookPackageName = "";
        String facebookClassName = "";

        if (otherSendAppInfoList != null) {

            for (ResolveInfo ri : otherSendAppInfoList) {
                // Facebookのアクティビティを探す
                if (ri.activityInfo.packageName.equals("com.facebook.katana")) {

                    facebookPackageName = ri.activityInfo.packageName;
                    facebookClassName = ri.activityInfo.name;
                }
            }
        }

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        shareIntent.setClassName(facebookPackageName, facebookClassName);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(stampFilePath));
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The query uses flags 0, so results need not accept CATEGORY_DEFAULT.
        List<ResolveInfo> activityList = pm
                .queryIntentActivities(shareIntent, 0);

        for (ResolveInfo app : activityList) {

            if ((app.activityInfo.name).contains("facebook")) {

                final ActivityInfo activity = app.activityInfo;
                final ComponentName name = new ComponentName(
                        activity.applicationInfo.packageName, activity.name);
                // Before launch the intent gains CATEGORY_LAUNCHER, task-reset flags and a
                // ComponentName built from the result's application package and activity name; the
                // store search opens instead if that no longer resolves.
                shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                shareIntent.setComponent(name);

                if (checkImplicitIntent(getApplicationContext(), shareIntent)) {

                    startActivity(shareIntent);

                } else {

                    final Uri uri = Uri
                            .parse("market://search?q=facebook");

                    final Intent marketIntent = new Intent(
                            android.content.Intent.ACTION_VIEW, uri);

                    startActivity(marketIntent);
                }

                break;
            }
        }
    }

    /**
     * Same pattern as LINE: find the Twitter activity in the PNG list, target it explicitly, check
     * that it resolves, or else open a store search.
     */
    @Override
    public void OnTwitterClicked(Stamp stamp) {

        Log.v(TAG, "OnTwitterClicked");

        String twitterPackageName = "";
        String twitterClassName = "";

        final File dir = new File(Environment.getExternalStorageDirectory(),
                getResources().getString(R.string.app_name));

        // 格納先
        if (!dir.exists()) {

            dir.mkdir();
        }

        final File stampFilePath = new File(dir, "sticker_" + stamp.getId()
                + ".png");

        if (otherSendAppInfoList != null) {

            for (ResolveInfo ri : otherSendAppInfoList) {

                // Twitterのアクティビティを探す
                if (ri.activityInfo.packageName.equals("com.twitter.android")) {
                    twitterPackageName = ri.activityInfo.packageName;
                    twitterClassName = ri.activityInfo.name;
                }
            }
        }

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setAction(Intent.ACTION_SEND);
        // The next setType replaces this one, so the intent goes out as image/png.
        shareIntent.setType("application/twitter");
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_STREAM,
                Uri.fromFile(stampFilePath));
        shareIntent.setClassName(twitterPackageName, twitterClassName);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (checkImplicitIntent(getApplicationContext(), shareIntent)) {

            startActivity(shareIntent);

        } else {

            final Uri uri = Uri.parse("market://search?q=twitter");

            final Intent marketIntent = new Intent(
                    android.content.Intent.ACTION_VIEW, uri);

            startActivity(marketIntent);
        }
    }

    /**
     * Same pattern again for WeChat; the store search opens when the component does not resolve.
     */
    @Override
    public void OnWeChatClicked(Stamp stamp) {

        Log.v(TAG, "OnWeChatClicked");

        String wechatPackageName = "";
        String wechatClassName = "";

        final File dir = new File(Environment.getExternalStorageDirectory(),
                getResources().getString(R.string.app_name));

        if (!dir.exists()) {

            dir.mkdir();
        }

        final File stampFilePath = new File(dir, "sticker_" + stamp.getId()
                + ".png");

        if (otherSendAppInfoList != null) {

            for (ResolveInfo ri : otherSendAppInfoList) {

                // WeChatのアクティビティを探す
                if (ri.activityInfo.packageName.equals("com.tencent.mm")) {
                    wechatPackageName = ri.activityInfo.packageName;
                    wechatClassName = ri.activityInfo.name;
                }
            }
        }

        final Intent intent = new Intent(Intent.ACTION_SEND);

        // Both setPackage and the explicit class name are set, so resolution is limited to that
        // one package and activity.
        intent.setPackage("com.tencent.mm");
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(stampFilePath));
        intent.setClassName(wechatPackageName, wechatClassName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (checkImplicitIntent(getApplicationContext(), intent)) {

            startActivity(intent);

        } else {

            final Uri uri = Uri.parse("market://search?q=wechat");

            final Intent i = new Intent(android.content.Intent.ACTION_VIEW, uri);

            startActivity(i);
        }

    }

    /**
     * Copies a stream into memory one byte at a time through a buffer and returns what was read.
     * An IOException during reading is printed and the bytes gathered so far are returned; the
     * input stream itself is not closed here.
     */
    private static byte[] getBytes(InputStream input) {

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        OutputStream output = new BufferedOutputStream(bytes);

        try {

            int value;
            while ((value = input.read()) != -1) {

                output.write(value);
            }

        } catch (IOException e) {

            e.printStackTrace();

        } finally {

            if (output != null) {

                try {

                    // The flush in finally pushes the buffered tail into bytes before toByteArray
                    // reads it; without it the last buffered bytes would be missing.
                    output.flush();

                    output.close();

                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }

        return bytes.toByteArray();
    }

    /**
     * Same pattern as WeChat, with the Kakao package name and its own store search.
     */
    @Override
    public void OnKakaoClicked(Stamp stamp) {

        Log.v(TAG, "OnKakaoClicked");

        String kakaoPackageName = "";
        String kakaoClassName = "";

        final File dir = new File(Environment.getExternalStorageDirectory(),
                getResources().getString(R.string.app_name));

        // 格納先
        if (!dir.exists()) {

            dir.mkdir();
        }

        final File stampFilePath = new File(dir, "sticker_" + stamp.getId()
                + ".png");

        if (otherSendAppInfoList != null) {

            for (ResolveInfo ri : otherSendAppInfoList) {

                // KakaoTalkのアクティビティを探す
                if (ri.activityInfo.packageName.equals("com.kakao.talk")) {
                    kakaoPackageName = ri.activityInfo.packageName;
                    kakaoClassName = ri.activityInfo.name;
                }
            }
        }

        final Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setPackage("com.kakao.talk");
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(stampFilePath));
        intent.setClassName(kakaoPackageName, kakaoClassName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (checkImplicitIntent(getApplicationContext(), intent)) {

            startActivity(intent);

        } else {

            final Uri uri = Uri.parse("market://search?q=kakao");

            final Intent i = new Intent(android.content.Intent.ACTION_VIEW, uri);

            startActivity(i);
        }
    }

    /**
     * Counts a use, then builds a chooser from the PNG list without this app's own label, a fixed
     * set of other labels, and any app whose label matches a mail app. The picked entry gets the
     * file the same way as in OnMailAppClicked.
     */
    @Override
    public void OnOtherAppClicked(Stamp stamp) {

        // 評価ガイド通知の設定
        setEvaluateGuideNotification();

        File dir = new File(Environment.getExternalStorageDirectory(),
                getResources().getString(R.string.app_name));

        if (!dir.exists()) {
            dir.mkdir();
        }

        File otherf = new File(dir, "sticker_" + stamp.getId() + ".png");
        otherAppPath = otherf.getAbsolutePath();

        iconContextMenu = new IconContextMenu(MainActivity.this,
                CONTEXT_OTHERAPP_MENU_ID);

        // counter still advances for filtered entries, so each menu id stays the entry's position
        // in otherSendAppInfoList and get(menuId) picks the right app. Example: if entry 0 is
        // filtered out and entry 1 is kept, the kept item has id 1.
        int counter = 0;

        if (otherSendAppInfoList != null) {
            for (ResolveInfo ri : otherSendAppInfoList) {
                Drawable icon = null;
                if (ri.loadLabel(pm).toString() != null) {

                    boolean isMailAppMatch = false;

                    try {
                        // 自社アプリとメールアプリは一覧に表示しない
                        if (!ri.loadLabel(pm).toString()
                                .equals(getResources().getString(R.string.app_name))
                                && !ri.loadLabel(pm).toString().equals("LOUNGE")
                                && !ri.loadLabel(pm).toString().equals("スタンプメーカー")
                                && !ri.loadLabel(pm).toString()
                                        .equals("Sticker Maker")
                                && !ri.loadLabel(pm).toString()
                                        .equals("LOVE スタンプメーカー")
                                && !ri.loadLabel(pm).toString()
                                        .equals("LOVE Sticker Maker")
                                && !ri.loadLabel(pm).toString()
                                        .equals("AA スタンプメーカー")
                                && !ri.loadLabel(pm).toString().equals("AA Sticker Maker")) {

                            // Labels are compared against every mail app; a match anywhere sets
                            // the flag, and the loop does not stop early.
                            for (int i = 0; i < mailAppInfoList.size(); i++) {

                                if (ri.loadLabel(pm)
                                        .toString()
                                        .equals(mailAppInfoList.get(i).loadLabel(pm)
                                                .toString())) {

                                    isMailAppMatch = true;
                                }
                            }

                            if (!isMailAppMatch) {

                                icon = pm
                                        .getApplicationIcon(ri.activityInfo.packageName);

                                iconContextMenu.addItem(getResources(), ri.loadLabel(pm)
                                        .toString(), icon, counter);
                            }
                        }

                    } catch (PackageManager.NameNotFoundException e) {

                        e.printStackTrace();
                    }

                } else {

                    iconContextMenu.addItem(getResources(), "NoName", icon,
                            0);
                }

                counter++;
            }
        } else {

            // A null list shows the OpenAPP toast, and the dialog is still requested below.
            Toast.makeText(this, getResources().getString(R.string.OpenAPP),
                    Toast.LENGTH_SHORT)
                    .show();
        }

        iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {

            @Override
            public void onClick(int menuId) {

                try {

                    ResolveInfo ri = otherSendAppInfoList.get(menuId);

                    Intent mIntent = new Intent();

                    Uri fileUri = Uri.fromFile(new File(otherAppPath));

                    mIntent.setAction(android.content.Intent.ACTION_SEND);
                    mIntent.setType("image/png");
                    mIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    mIntent.setClassName(ri.activityInfo.packageName,
                            ri.activityInfo.name);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(mIntent);

                } catch (Exception e) {

                    Log.e("CLASSNAME", "失敗");

                    Toast.makeText(
                            MainActivity.this,
                            getResources().getString(R.string.Open),
                            Toast.LENGTH_SHORT)
                            .show();
                }

            }
        });

        showDialog(CONTEXT_OTHERAPP_MENU_ID);
    }

    /**
     * 評価ガイド通知を設定する
     */
    public void setEvaluateGuideNotification() {

        // スタンプ利用数を1カウントアップ
        preferences = getSharedPreferences("pref", MODE_PRIVATE);
        // Only OnMailAppClicked, OnLOUNGEClicked and OnOtherAppClicked call this. The count starts
        // at 0 when absent and is committed before the check. Example: the ninth use stores 9 and
        // does nothing more; the tenth stores 10 and, while evaluate_notification_done is false,
        // sets the notice and raises that flag, so later uses only keep counting.
        int stamp_use_count = preferences.getInt("stamp_use_count", 0);
        stamp_use_count++;
        editor = preferences.edit();
        editor.putInt("stamp_use_count", stamp_use_count);
        editor.commit();

        // 通知済みでなく、かつスタンプ利用数が10回以上であれば通知を設定
        if (!preferences.getBoolean("evaluate_notification_done", false) && stamp_use_count >= 10) {

            // 評価ガイド通知を設定
            EvaluateGuideNotificationSetter notificationSetter = new EvaluateGuideNotificationSetter(getApplicationContext());
            notificationSetter.set();

            // 通知済みフラグを設定
            editor = preferences.edit();
            editor.putBoolean("evaluate_notification_done", true);
            editor.commit();
        }
    }

    // ///////////////////////////////////////////////////////////////////
    // Gesture Detector
    // ///////////////////////////////////////////////////////////////////

    @Override
    public boolean onDown(MotionEvent event) {

        // Returning false keeps the down event unhandled, so dispatchTouchEvent still passes it to
        // the views.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {

        boolean ret = false;

        // Flings act only on the new-arrivals screen; on any other state they are not handled and
        // reach the views.
        if (STATE != ViewConsts.STATE_NEWARRIVALS) {

            return false;
        }

        if (newArrivalsFragment != null) {

            float vX = Math.abs(velocityX);
            float vY = Math.abs(velocityY);

            // A fling counts when horizontal speed exceeds vertical speed and 150 pixels per
            // second. Example: velocityX -400 and velocityY 100 with the finger moving left give
            // 400 > 100 and 400 > 150, and since e1.x > e2.x the flipper moves right to left.
            if (vX > vY && vX > 150) {

                if (e1.getX() < e2.getX()) {

                    newArrivalsFragment.changeViewFlipperLeftToRight();

                } else {

                    newArrivalsFragment.changeViewFlipperRightToLeft();
                }

                ret = true;
            }
        }

        return ret;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2,
            float distanceX, float distanceY) {

        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {

        return false;
    }

    /**
     * Returns true when the package manager finds at least one activity for the intent; flags 0
     * applies no default-category filter. For an intent with an explicit component it is true only
     * if that component exists.
     */
    public boolean checkImplicitIntent(Context _context, Intent _intent) {

        boolean ret = false;

        PackageManager packageManager = _context.getPackageManager();

        // インテントに対応するアプリを検索
        List<ResolveInfo> apps = packageManager.queryIntentActivities(_intent, 0);

        // 結果リストのサイズが1以上なら実行可能
        if (0 < apps.size()) {
            ret = true;
        }

        return ret;
    }

    /**
     * Creates the WeChat API object with APP_ID, keeps it in wechatApi and registers the app
     * through it.
     */
    public void registerToWeChat() {

        this.wechatApi = WXAPIFactory.createWXAPI(this, APP_ID, true);

        wechatApi.registerApp(APP_ID);
    }

    @Override
    public void onMyBoxStampSelected(Stamp stamp) {
    }

    /**
     * Records MyBox history as the return state, then adds a single-sticker download fragment over
     * the tab fragment with a back-stack entry; the back key pops it and onKeyDown's
     * single-sticker case runs.
     */
    @Override
    public void onMyBoxHistoryStampSelected(StampThumbnail stampThumbnail, int position) {

        PRE_STATE = ViewConsts.STATE_MYBOX_HISTORY;
        STATE = ViewConsts.STATE_STAMP_DOWNLOAD_BARA;

        StampDownloadFragment fragment = StampDownloadFragment.newInstance(stampThumbnail, position, StampDownloadFragment.DL_BARA);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fl_fragment, fragment);
        transaction.addToBackStack("HistoryToDownload");
        transaction.commit();
    }

    // ///////////////////////////////////////////////////////////////////
    // NewArrivalsFragment
    // ///////////////////////////////////////////////////////////////////

    /**
     * 新着一覧のリストからスタンプが選択された場合
     */
    @Override
    public void onNewArrivalsListSelected(StampThumbnail stampThumbnail, int position) {

        // IDが0の項目は次ページの読み込み

        if (Integer.parseInt(stampThumbnail.getId()) != 0) {

            // Any id other than 0 opens a download over the list; ids must be numeric strings,
            // since parseInt throws otherwise.
            PRE_STATE = ViewConsts.STATE_NEWARRIVALS;
            STATE = ViewConsts.STATE_STAMP_DOWNLOAD_BARA;

            StampDownloadFragment fragment = StampDownloadFragment.newInstance(stampThumbnail, position, StampDownloadFragment.DL_BARA);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fl_fragment, fragment);
            transaction.addToBackStack("NewArrivalsListToDownload");
            transaction.commit();

        } else {

            // An id-0 row is the load-more row. Example: with page at 0, the first tap loads page
            // 1 and the next loads page 2.
            page++;
            newArrivalsFragment.getStampListFragment().load(page);
        }
    }

    /**
     * 新着一覧のグリッドからスタンプが選択された場合
     */
    @Override
    public void onNewArrivalsGridSelected(StampThumbnail stampThumbnail, int position) {

        // The grid has no load-more row, so every tap opens a download.
        PRE_STATE = ViewConsts.STATE_NEWARRIVALS;
        STATE = ViewConsts.STATE_STAMP_DOWNLOAD_BARA;

        StampDownloadFragment fragment = StampDownloadFragment.newInstance(stampThumbnail, position, StampDownloadFragment.DL_BARA);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fl_fragment, fragment);
        transaction.addToBackStack("NewArrivalsGridToDownload");
        transaction.commit();
    }

    /**
     * 新着一覧のViewFlipperからスタンプが選択された場合
     */
    @Override
    public void onNewArrivalsViewFlipperSelected(StampThumbnail stampThumbnail, int position) {

        // The flipper opens the feature download; with PRE_STATE at STATE_NEWARRIVALS, the feature
        // case of onKeyDown returns to the new-arrivals list.
        PRE_STATE = ViewConsts.STATE_NEWARRIVALS;
        STATE = ViewConsts.STATE_STAMP_DOWNLOAD_FEATURE;

        // The last argument chooses the download screen variant: DL_BARA for plain lists, DL_PACK
        // for pack, DL_FEATURE for flipper and feature screens.
        StampDownloadFragment fragment = StampDownloadFragment.newInstance(stampThumbnail, position, StampDownloadFragment.DL_FEATURE);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fl_fragment, fragment);
        transaction.addToBackStack("NewArrivalsViewFlipperToDownload");
        transaction.commit();
    }

    // ///////////////////////////////////////////////////////////////////
    // RankingFragment
    // ///////////////////////////////////////////////////////////////////

    @Override
    public void onRankingSelected(StampThumbnail stampThumbnail, int position) {

        if (Integer.parseInt(stampThumbnail.getId()) != 0) {

            // PRE_STATE records whether the tapped sticker was free or paid so the back key
            // returns to the matching ranking list.
            if (stampThumbnail.getIsFree()) {

                PRE_STATE = ViewConsts.STATE_RANKING_FREE;

            } else {

                PRE_STATE = ViewConsts.STATE_RANKING_PAID;
            }

            STATE = ViewConsts.STATE_STAMP_DOWNLOAD_BARA;

            StampDownloadFragment fragment = StampDownloadFragment.newInstance(stampThumbnail, position, StampDownloadFragment.DL_BARA);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fl_fragment, fragment);
            transaction.addToBackStack("RankingToDownload");
            transaction.commit();

        } else {

            // Load-more goes through rankingFragment, which only the ranking tab click assigns.
            page++;
            rankingFragment.getStampListFragment().load(page);
        }
    }

    // ///////////////////////////////////////////////////////////////////
    // SearchFragment
    // ///////////////////////////////////////////////////////////////////

    @Override
    public void onSearchCategorySelected(Category category, int position) {

        // Both branches load the list into the nested fl_search_fragment container with a
        // back-stack entry, so back returns to the category list. Each list gets its own listener:
        // real rows replace the list with a download fragment in the same container, and id-0 rows
        // load the next page.
        searchFragment.changeHeaderViewSearch(false);

        // position 0 -> FeatureListFragment
        // それ以外 -> PackListFragment

        if (position == 0) {

            PRE_STATE = ViewConsts.STATE_SEARCH_CATEGORY;
            STATE = ViewConsts.STATE_SEARCH_CATEGORY_FEATURE;

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            final StampListFragment stampFeatureListFragment = StampListFragment.newInstance(category);
            stampFeatureListFragment.setOnStampListSelectedListener(new StampListFragment.OnStampListSelectedListener() {

                @Override
                public void onStampThumbnailListSelected(StampThumbnail stamp, int position) {

                    // IDが0の項目は次ページの読み込み
                    if (Integer.parseInt(stamp.getId()) != 0) {

                        // Back from this download goes through the feature case of onKeyDown,
                        // which restores STATE_SEARCH_CATEGORY_FEATURE.
                        PRE_STATE = ViewConsts.STATE_SEARCH_CATEGORY_FEATURE;
                        STATE = ViewConsts.STATE_STAMP_DOWNLOAD_FEATURE;

                        FragmentManager manager = getSupportFragmentManager();
                        FragmentTransaction transaction = manager.beginTransaction();

                        StampDownloadFragment stampFeatureDetailFragment = StampDownloadFragment.newInstance(stamp, position,
                                StampDownloadFragment.DL_FEATURE);

                        transaction.replace(R.id.fl_search_fragment, stampFeatureDetailFragment);
                        transaction.addToBackStack("SearchCategoryToFeatureDownload");
                        transaction.commit();

                    } else {

                        // Paging uses the shared page counter, which the category click does not
                        // reset.
                        page++;
                        stampFeatureListFragment.load(page);
                    }
                }

                @Override
                public void onStampListCreated() {

                }

                @Override
                public void onStampNewArrivalsGridDataLoaded(List<StampThumbnail> stampThumbnails) {

                }

                @Override
                public void onStampCategoryListSelected(Category category, int position) {

                }
            });
            transaction.replace(R.id.fl_search_fragment, stampFeatureListFragment);
            transaction.addToBackStack("SearchCategoryToFeature");
            transaction.commit();

        } else {

            PRE_STATE = ViewConsts.STATE_SEARCH_CATEGORY;
            STATE = ViewConsts.STATE_SEARCH_CATEGORY_PACK;

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            final StampListFragment stampPackListFragment = StampListFragment.newInstance(category);
            stampPackListFragment.setOnStampListSelectedListener(new StampListFragment.OnStampListSelectedListener() {

                @Override
                public void onStampThumbnailListSelected(StampThumbnail stamp, int position) {

                    // IDが0の項目は次ページの読み込み

                    if (Integer.parseInt(stamp.getId()) != 0) {

                        // Back from this pack download reaches onKeyDown's pack case with the
                        // search tab disabled and restores STATE_SEARCH_CATEGORY_PACK.
                        PRE_STATE = ViewConsts.STATE_SEARCH_CATEGORY_PACK;
                        STATE = ViewConsts.STATE_STAMP_DOWNLOAD_PACK;

                        FragmentManager manager = getSupportFragmentManager();
                        FragmentTransaction transaction = manager.beginTransaction();

                        StampDownloadFragment stampPackDetailFragment = StampDownloadFragment.newInstance(stamp, position, StampDownloadFragment.DL_PACK);

                        transaction.replace(R.id.fl_search_fragment, stampPackDetailFragment);
                        transaction.addToBackStack("SearchCategoryToPackDownload");
                        transaction.commit();

                    } else {

                        page++;
                        stampPackListFragment.load(page);
                    }
                }

                @Override
                public void onStampNewArrivalsGridDataLoaded(List<StampThumbnail> stampThumbnails) {

                }

                @Override
                public void onStampCategoryListSelected(Category category, int position) {

                }

                @Override
                public void onStampListCreated() {

                }
            });
            transaction.replace(R.id.fl_search_fragment, stampPackListFragment);
            transaction.addToBackStack("SearchCategoryToPack");
            transaction.commit();
        }
    }

    @Override
    public void onSearchWordExecuted(String query) {

        // Word results replace the nested search container; PRE_STATE is left as it was.
        STATE = ViewConsts.STATE_SEARCH_WORD;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        final StampListFragment stampWordListFragment = StampListFragment.newInstance(query);
        stampWordListFragment.setOnStampListSelectedListener(new StampListFragment.OnStampListSelectedListener() {

            @Override
            public void onStampThumbnailListSelected(StampThumbnail stampThumbnail, int position) {

                // IDが1の項目は無視し、0の項目は次ページの読み込み

                if (Integer.parseInt(stampThumbnail.getId()) != 1) {

                    if (Integer.parseInt(stampThumbnail.getId()) != 0) {

                        // Back from this download reaches onKeyDown's single-sticker case, which
                        // sees PRE_STATE STATE_SEARCH_WORD and restores the word results state.
                        PRE_STATE = ViewConsts.STATE_SEARCH_WORD;
                        STATE = ViewConsts.STATE_STAMP_DOWNLOAD_BARA;

                        FragmentManager manager = getSupportFragmentManager();
                        FragmentTransaction transaction = manager.beginTransaction();

                        StampDownloadFragment stampOneDetailFragment = StampDownloadFragment.newInstance(stampThumbnail, position, StampDownloadFragment.DL_BARA);

                        transaction.replace(R.id.fl_search_fragment, stampOneDetailFragment);
                        transaction.addToBackStack("SearchCategoryToStampDownload");
                        transaction.commit();

                    } else {

                        // The word list keeps its own fragment reference in the closure, so
                        // load-more always targets the list that created the row.
                        page++;
                        stampWordListFragment.load(page);
                    }
                }
            }

            @Override
            public void onStampNewArrivalsGridDataLoaded(List<StampThumbnail> stampThumbnails) {

            }

            @Override
            public void onStampListCreated() {

            }

            @Override
            public void onStampCategoryListSelected(Category category, int position) {

            }
        });
        transaction.replace(R.id.fl_search_fragment, stampWordListFragment);
        transaction.addToBackStack("SearchWordToStamp");
        transaction.commit();
    }

    // //////////////////////////////////////////////////////////////////
    // 広告系
    // //////////////////////////////////////////////////////////////////

    @Override
    public void onDismissScreen() {
    }

    @Override
    public void onFailedToReceiveAd() {
    }

    @Override
    public void onLeaveApplication() {
    }

    @Override
    public void onPresentScreen() {
    }

    @Override
    public void onClick() {
    }

    /**
     * Adds the given view to the ad strip, or the fallback image when the view is null; each call
     * adds another child without removing earlier ones.
     */
    @Override
    public void onReceivedAd(View view) {

        Log.v(TAG, "onReceivedAd view : " + view);

        if (view != null) {

            linearLayout1.addView(view);

        } else {

            linearLayout1.addView(iv_housead_fake);
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Both menu ids build the dialog from the current iconContextMenu with the selectAPP
        // title; any other id, or a null menu, falls through to the default.
        if (id == CONTEXT_MAILAPP_MENU_ID || id == CONTEXT_OTHERAPP_MENU_ID) {
            if (iconContextMenu != null)
                return iconContextMenu.createMenu(getResources().getString(
                        R.string.selectAPP));
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void earnedTapPoints(int arg0) {

    }

    private SharedPreferences tapjoy_user_id_preferences;

    private SharedPreferences tapjoy_expiration_date_preferences;

    private Dialog builderUseMenu = null;

    boolean update_display_ad = false;

    @Override
    public void getDisplayAdResponse(View view) {

        // The measured width of the ad strip is the target. If the strip has not been measured yet
        // the width is 0, and any ad with a positive width is resized to 0 by 0. The result goes
        // into adTapjoy and update_display_ad is set; the view is not added to the layout here.
        int desired_width = linearLayout1.getMeasuredWidth();

        adTapjoy = scaleDisplayAd(view, desired_width);

        update_display_ad = true;

    }

    @Override
    public void getDisplayAdResponseFailed(String arg0) {

    }

    @Override
    public void getSpendPointsResponse(String arg0, int arg1) {

    }

    @Override
    public void getSpendPointsResponseFailed(String arg0) {

    }

    @Override
    public void getUpdatePoints(String arg0, int arg1) {

    }

    @Override
    public void getUpdatePointsFailed(String arg0) {

    }

    final Handler mHandler = new Handler();

    /**
     * display_adの大きさをデバイスに合う幅にスケールを合わせる
     */
    public static View scaleDisplayAd(View adView, int targetWidth) {

        // 広告のview情報を取得
        int adWidth = adView.getLayoutParams().width;
        int adHeight = adView.getLayoutParams().height;

        // 目標幅が広告の幅以上の場合は、何もしない
        if (adWidth > targetWidth) {
            // 目標広告サイズの変形比率を計算
            Double ratio = Double.valueOf(targetWidth) / Double.valueOf(adWidth);
            // Example: a 640 by 100 ad with target 480 gives ratio 0.75, initial scale 75 percent
            // and new size 480 by 480 * 100 / 640 = 75; integer division truncates the height. The
            // view must be a WebView whenever it is wider than the target, or the casts throw.
            int scale = Double.valueOf(ratio * 100).intValue();

            // WebView情報を取得
            ((WebView) adView).getSettings().setSupportZoom(true);
            ((WebView) adView).setPadding(0, 0, 0, 0);
            ((WebView) adView).setVerticalScrollBarEnabled(false);
            ((WebView) adView).setHorizontalScrollBarEnabled(false);

            // WebViewの大きさを変形
            ((WebView) adView).setInitialScale(scale);

            // WebViewのlayoutparamsを変更
            ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(
                    targetWidth, targetWidth * adHeight / adWidth);
            adView.setLayoutParams(layout);
        }

        // Views no wider than the target come back unchanged.
        return adView;
    }

}
