/*
 * Holds a Tapjoy user id and expiration date as strings, both starting null, returned by
 * getTapjoyTicket and getTapjoyExpiration.
 */
package jp.telnotro.stickershop.tapjoy;

//タップジョイ情報を管理するクラス。
public class TapjoyDate {

	private final String TAG = "TapjoyData";
	
	private String expiration_date = null;
	private String user_id = null;

	public TapjoyDate() {
	}

	public String getTapjoyTicket() {
		return user_id;
	}

	public String getTapjoyExpiration() {
		return expiration_date;
	}

}
