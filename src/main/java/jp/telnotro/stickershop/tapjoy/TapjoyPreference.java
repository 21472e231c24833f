/*
 * Keeps the Tapjoy user id and expiration state in two private SharedPreferences files,
 * Tapjoy_userID and Tapjoy_expirationDate, through one shared instance. The selector string passed
 * in picks which file a call touches, and other strings are ignored. Setters and getters reopen
 * the file from a Context and cache it in a field, but resetTapjoyPreference works only on that
 * cached field, so setPreferences or one of the others must run first for that file.
 */
package jp.telnotro.stickershop.tapjoy;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mm.sdk.platformtools.Log;

/* 端末全体の設定(今回だと、SharedPreferenceに保存)をする。*/
public class TapjoyPreference {

	private SharedPreferences tapjoy_preferences_user_ID;
	private SharedPreferences tapjoy_preferences_expiration_date;
    private final String TAG = TapjoyPreference.class.getSimpleName();

	// ユーザーIDや使用期限を管理
	public static TapjoyPreference instance = new TapjoyPreference();

	public static TapjoyPreference getInstance() {
		return instance;
	}


	/**
	 * Installs an already opened preferences object as the cached handle for the named file,
	 * giving resetTapjoyPreference something to clear without a Context.
	 */
	public void setPreferences(SharedPreferences tapjoy_Preference, String tapjoy_divde) {
		if (tapjoy_divde.equals("Tapjoy_userID")) {
			tapjoy_preferences_user_ID = tapjoy_Preference;
		} else if (tapjoy_divde.equals("Tapjoy_expirationDate")) {
			tapjoy_preferences_expiration_date = tapjoy_Preference;
		}

	}

	public void setTapjoyUserID(Context Root, String user_ID) {

		tapjoy_preferences_user_ID = Root.getSharedPreferences("Tapjoy_userID",Context.MODE_PRIVATE);
		// テキスト データに名前&値ペアを保存する
		SharedPreferences.Editor preferencesEditur = tapjoy_preferences_user_ID.edit();
		preferencesEditur.putString("tapjoy_user_id", user_ID);
		preferencesEditur.commit(); // データを確定させる。

	}

	public void setTapjoyExpiration(Context Root, String Expiration_date) {

		tapjoy_preferences_expiration_date = Root.getSharedPreferences("Tapjoy_expirationDate",Context.MODE_PRIVATE);
		// Only the literal invalid ticket marks a non-member, and any other non-null string, such
		// as an expiration date, is stored with tapjoy_isMember true; a null argument throws here.
		if (!Expiration_date.equals("invalid ticket")) {
			// テキスト データに名前&値ペアを保存する
			SharedPreferences.Editor preferencesEditur = tapjoy_preferences_expiration_date.edit();
			preferencesEditur.putString("tapjoy_expiration", Expiration_date);
			preferencesEditur.putBoolean("tapjoy_isMember", true);
			preferencesEditur.commit(); // データを確定させる。

		} else {
			// テキスト データに名前&値ペアを保存する
			SharedPreferences.Editor preferencesEditur = tapjoy_preferences_expiration_date.edit();
			preferencesEditur.putString("tapjoy_expiration", "invalid ticket");
			preferencesEditur.putBoolean("tapjoy_isMember", false);
			preferencesEditur.commit(); // データを確定させる。

		}
	}

	/**
	 * Falls back to not_user or invalid ticket when nothing is stored, and returns null for an
	 * unknown selector or if reading throws.
	 */
	public String getTapjoyTicketPreference(Context Root,String tapjoy_divide) {
		String Tapjoy_details = null;
		try {
			if (tapjoy_divide.equals("Tapjoy_userID")) {
				tapjoy_preferences_user_ID = Root.getSharedPreferences(tapjoy_divide,Context.MODE_PRIVATE);
				Tapjoy_details = tapjoy_preferences_user_ID.getString("tapjoy_user_id", "not_user");
			} else if (tapjoy_divide.equals("Tapjoy_expirationDate")) {
                Log.v(TAG,"GET_EXPIRATION");
				tapjoy_preferences_expiration_date = Root.getSharedPreferences(tapjoy_divide,Context.MODE_PRIVATE);
				Tapjoy_details = tapjoy_preferences_expiration_date.getString("tapjoy_expiration", "invalid ticket");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return Tapjoy_details;
	}

	/**
	 * Reads the flag written by setTapjoyExpiration and gives false when nothing has been stored.
	 */
	public boolean getTapjoyPreferenceisMember(Context Root) {
		tapjoy_preferences_expiration_date = Root.getSharedPreferences("Tapjoy_expirationDate",Context.MODE_PRIVATE);
		boolean isMember = tapjoy_preferences_expiration_date.getBoolean("tapjoy_isMember", false);
		return isMember;
	}

	public void resetTapjoyPreference(Context Root, String tapjoy_divide) {
		if (tapjoy_divide.equals("Tapjoy_userID")) {
			tapjoy_preferences_user_ID.edit().remove("tapjoy_user_id").commit();
		} else if (tapjoy_divide.equals("Tapjoy_expirationDate")) {
			tapjoy_preferences_expiration_date.edit().remove("tapjoy_expiration").commit();
			// Each key is removed in its own commit, so after both calls
			// getTapjoyPreferenceisMember reads false and the expiration getter reads invalid
			// ticket.
			tapjoy_preferences_expiration_date.edit().remove("tapjoy_isMember").commit();

		}
	}

}
