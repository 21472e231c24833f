/*
 * Builds a settings screen with a four-row list and a pair of premium buttons. The row's position
 * picks its action: row 0 shows the app version, row 1 opens UsePolicyActivity, row 2 opens the
 * app's Google Play page and row 3 opens a Facebook page with ACTION_VIEW. Which premium button
 * shows depends on UserData.getInstance().isMember(). That value is read once in onCreate, so a
 * membership change while the screen is open shows only after the activity is created again.
 */
package jp.telnotro.stickershop;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import jp.telnotro.stickershop.data.UserData;

public class SettingActivity extends Activity {
    private final String TAG = SettingActivity.class.getSimpleName();

    // リストビュー
    private ListView mListview;

    private Button mBtnSettingPremium;
    private Button mBtnSettingPremiumQuit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // タイトルバーの非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Called after requestWindowFeature, since window features can no longer be requested once
        // the content view is set.
        setContentView(R.layout.setting);

        // アダプターを作成
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.list_view_setting_item, R.id.tv_item);
        // The order of these add calls fixes the row positions that the switch in the click
        // listener tests. Reordering or inserting rows means changing the case numbers too.
        adapter.add( getVersionNameString() );
        adapter.add( getResources().getString(R.string.setting_acceptable_use_policy) );
        adapter.add( getResources().getString(R.string.setting_your_impressions) );
        adapter.add( "Facebookページにいいね！する" );

        // 設定のリストビュー
        mListview = (ListView) findViewById(R.id.lv_setting);
        mListview.setAdapter(adapter);
        mListview.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0, the version row, has no action. Any position without a case
                        // is ignored.
                        switch ( position ) {
                            case 0:
                                // バージョン情報
                                break;
                            case 1:
                                // 利用規約
                                Intent i = new Intent(SettingActivity.this, UsePolicyActivity.class);
                                startActivity(i);
                                break;
                            case 2:
                                // インプレ
                                accessToGooglePlay();
                                break;
                            case 3:
                                // ACTION_VIEW on an http URI lets the system choose an app that
                                // can show the page, usually a browser.
                                String url_facebook_page = "http://www.facebook.com/example.page";
                                Uri uri = Uri.parse(url_facebook_page);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                                break;
                        }
                    }
                }
        );

        // プレミアムボタン
        mBtnSettingPremium = (Button) findViewById(R.id.btn_setting_premium);
        mBtnSettingPremiumQuit = (Button) findViewById(R.id.btn_setting_premium_quit);
        // Only one button is left usable. Non-members get the join button, which opens
        // PremiumActivity. Members get the quit button, which sends them to the Google Play page.
        if( !UserData.getInstance().isMember() ) {
            // 非プレミアム会員
            mBtnSettingPremium.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(SettingActivity.this, PremiumActivity.class);
                            startActivity(intent);
                        }
                    }
            );

            // The quit button is removed from layout for non-members, so it takes no space.
            mBtnSettingPremiumQuit.setVisibility(View.GONE);
        } else {
            // プレミアム会員
            mBtnSettingPremium.setVisibility(View.GONE);
            mBtnSettingPremiumQuit.setVisibility(View.VISIBLE);
            mBtnSettingPremiumQuit.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            accessToGooglePlay();
                        }
                    }
            );
        }
    }

    /**
     * バージョン番号文字列を取得する
     * 例）「バージョン情報　1.0.3」
     */
    private String getVersionNameString() {
        // Stays null if the lookup by the fixed package name throws. The result is then only the
        // label followed by a space.
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo("jp.telnotro.stickershop", PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getString(R.string.setting_version_infomation));
        stringBuilder.append(" ");
        // With a version name of 1.0.3 the result is the setting_version_infomation text, a space,
        // and then 1.0.3.
        if(packageInfo != null) {
            stringBuilder.append(packageInfo.versionName);
        }

        return stringBuilder.toString();
    }

    /**
     * Google Playへアクセス
     * アプリのマーケットページへ
     */
    private void accessToGooglePlay() {
        // Shared by row 2 of the list and by the members' quit button. Both open the store page
        // for this package id.
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=jp.telnotro.stickershop");
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }
}
