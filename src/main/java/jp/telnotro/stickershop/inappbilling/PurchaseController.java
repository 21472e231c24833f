/*
 * Holds one static PurchaseCallback, and purchaseComplete forwards to it only while one is
 * registered.
 */
package jp.telnotro.stickershop.inappbilling;

public class PurchaseController {
	private static PurchaseCallback sPurchaseCallback;

	public static void regist(PurchaseCallback callback) {
		sPurchaseCallback = callback;
	}

	/**
	 * The argument is not compared, so any call empties the single slot.
	 */
	public static void unregist(PurchaseCallback callback) {
		sPurchaseCallback = null;
	}

	public static void purchaseComplete() {
		if (sPurchaseCallback != null) {
			sPurchaseCallback.onPurchaseComplete();
		}
	}
}
