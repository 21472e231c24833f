package jp.telnotro.stickershop.inappbilling;

public class BillingService {

	public void unbind() {
	}
}
