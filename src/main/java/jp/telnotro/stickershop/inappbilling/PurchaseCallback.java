/*
 * Abstract hook that PurchaseController calls once a purchase completes.
 */
package jp.telnotro.stickershop.inappbilling;

abstract public class PurchaseCallback {
	abstract public void onPurchaseComplete();
}
