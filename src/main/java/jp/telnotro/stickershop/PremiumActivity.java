/*
 * Lets the user buy the premium product. The register button calls BillingService.requestPurchase
 * only while the terms box is checked. An unpaid answer shows a toast. A paid one is reported
 * through PurchaseController to the callback registered in onCreate, which hands the purchase
 * token to UserData as the ticket and finishes the screen. onDestroy undoes that registration and
 * unbinds the service.
 */
package jp.telnotro.stickershop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.Toast;

import jp.telnotro.stickershop.data.UserData;
import jp.telnotro.stickershop.inappbilling.BillingService;
import jp.telnotro.stickershop.inappbilling.PurchaseCallback;
import jp.telnotro.stickershop.inappbilling.PurchaseController;

/**
 * Premium registration: the purchase starts only while the terms box is checked, and a paid
 * purchase makes the user a member and closes the screen.
 */
public class PremiumActivity extends Activity {

    private static final String PRODUCT_ID = "premium";

    private BillingService mBillingService;

    private CheckBox mCheckRegister;

    private final PurchaseCallback mPurchaseCallback = new PurchaseCallback() {
        @Override
        public void onPurchaseComplete() {
            // requestPurchase stores the token before it reports completion, so getPurchaseToken
            // already returns the new token when this runs.
            UserData.getInstance().setTicket(mBillingService.getPurchaseToken());
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // タイトルバーの非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.premium);

        mBillingService = new BillingService(this);
        // The callback is registered before any tap can start a purchase; onDestroy removes it
        // again.
        PurchaseController.regist(mPurchaseCallback);

        // 利用規約
        findViewById(R.id.acceptable_use_policy_access_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PremiumActivity.this, UsePolicyActivity.class));
            }
        });

        mCheckRegister = (CheckBox) findViewById(R.id.check_register);
        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The && short-circuits: with the box unchecked the store is never asked and no
                // toast appears; only a checked box with an unpaid answer shows the toast.
                if (mCheckRegister.isChecked() && !mBillingService.requestPurchase(PRODUCT_ID)) {
                    Toast.makeText(PremiumActivity.this, R.string.premium_register, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PurchaseController.unregist(mPurchaseCallback);
        mBillingService.unbind();
    }

    /** 「こちらをクリック」 */
    public void onClickAboutPremium(View v) {
        startActivity(new Intent(this, AboutPremiumActivity.class));
    }
}
