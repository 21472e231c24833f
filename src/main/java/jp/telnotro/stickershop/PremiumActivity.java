package jp.telnotro.stickershop;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class PremiumActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // タイトルバーの非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.premium);
    }
}
