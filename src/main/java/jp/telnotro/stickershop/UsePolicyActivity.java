/*
 * Shows the usage policy screen by inflating the policy layout into a window with no title bar.
 * Row 1 of SettingActivity's list opens it.
 */
package jp.telnotro.stickershop;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class UsePolicyActivity extends Activity {
    private static final String TAG = UsePolicyActivity.class.getSimpleName();

    private final UsePolicyActivity self = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // タイトルバーの非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 画面レイアウトに依存するクラスの使用はsetContentViewメソッドより後に記述 
        setContentView(R.layout.policy);
    }
}
