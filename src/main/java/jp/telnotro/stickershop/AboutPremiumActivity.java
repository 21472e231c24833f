/*
 * Shows a static explanation screen by inflating the about_premium layout into an activity whose
 * title bar is removed.
 */
package jp.telnotro.stickershop;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/*******************************************************************************
 * 
 * 「こちらをクリック」を押した時の画面
 * プレミアム会員について説明
 *
 ******************************************************************************/
public class AboutPremiumActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// タイトルバーの非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// This must come after requestWindowFeature, because Android rejects window feature
		// requests once content has been added.
		setContentView(R.layout.about_premium);
	}
}
