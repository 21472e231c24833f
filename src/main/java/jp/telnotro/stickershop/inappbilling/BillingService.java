package jp.telnotro.stickershop.inappbilling;

import android.content.Context;

import com.android.vending.billing.PlayStore;

/**
 * The app's client of the Play Store billing service. A paid purchase is reported through
 * PurchaseController; its token is kept for the caller.
 */
public class BillingService {

	private Context mContext;

	private String mPurchaseToken;

	public BillingService(Context context) {
		mContext = context;
	}

	/**
	 * Asks the store to buy the product. Returns false on an unpaid answer, which changes nothing.
	 */
	public boolean requestPurchase(String productId) {
		String token = PlayStore.purchase(mContext.getPackageName(), productId);
		// A refused purchase keeps any earlier token.
		if (token == null) {
			return false;
		}
		// Stored before the controller is told, so a callback that reads getPurchaseToken gets
		// this purchase's token.
		mPurchaseToken = token;
		PurchaseController.purchaseComplete();
		return true;
	}

	public String getPurchaseToken() {
		return mPurchaseToken;
	}

	public void unbind() {
		mContext = null;
	}
}
