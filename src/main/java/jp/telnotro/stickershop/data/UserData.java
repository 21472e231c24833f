/*
 * Process-wide singleton holding per-user state: the my-box and favorite stamp collections, a
 * history list, the box capacity, membership and a locale code. Becoming a member raises the
 * capacity. setTicket updates membership and writes the ticket and the member flag to
 * SharedPreferences, so setPreferences must be called first. Stamp lookups go through StampData,
 * which matches by id.
 */
package jp.telnotro.stickershop.data;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserData {

	private final String TAG = "MyBoxStampData";

	/**
	 * Created eagerly when the class loads; getInstance always returns this one object.
	 */
	private static UserData instance = new UserData();

	private StampData myBoxStampData;

	private StampData favoriteStampData;

	private List<StampThumbnail> historyItemData;

	private SharedPreferences preferences;

	/**
	 * Starts at 100 and becomes 9999 once membership is granted.
	 */
	private int myBoxCapacity;

	private boolean isMember;

	private String ticket;

	private int locale_id;

	private UserData() {
		myBoxStampData = null;
		favoriteStampData = null;
		historyItemData = null;
		myBoxCapacity = 100;
		isMember = false;
		ticket = null;
		myBoxStampData = new StampData();
		favoriteStampData = new StampData();
		historyItemData = new ArrayList<StampThumbnail>();
	}

	public static UserData getInstance() {
		return instance;
	}

	public void addMyBoxStampData(Stamp stamp) {
		this.myBoxStampData.addStampList(stamp);
	}

	public void addFavoriteStampData(Stamp stamp) {
		this.favoriteStampData.addStampList(stamp);
	}

	public void addHistoryItemData(StampThumbnail stamp) {
		this.historyItemData.add(stamp);
	}

	/**
	 * Replaces the whole collection; later add and remove calls act on the new object.
	 */
	public void setMyBoxStampData(StampData stampData) {
		this.myBoxStampData = stampData;
	}

	public void setFavoriteStampData(StampData stampData) {
		this.favoriteStampData = stampData;
	}

	public void setHistoryItemData(List<StampThumbnail> stampList) {
		this.historyItemData = stampList;
	}

	public boolean myBoxStampDataContains(Stamp stamp) {
		return this.myBoxStampData.contains(stamp);
	}

	public boolean favoriteStampDataContains(Stamp stamp) {
		return this.favoriteStampData.contains(stamp);
	}

	public boolean historyItemDataContains(StampThumbnail stamp) {
		boolean result = false;

		// Compares getId() values instead of relying on StampThumbnail.equals, so a different
		// object with the same id counts as present.
		for (StampThumbnail st : historyItemData) {
			if (st.getId().equals(stamp.getId())) {
				result = true;
				break;
			}
		}
		return result;
	}

	public void removeMyBoxStampData(Stamp stamp) {
		this.myBoxStampData.removeStampList(stamp);
	}

	public void removeFavoriteStampData(Stamp stamp) {
		this.favoriteStampData.removeStampList(stamp);
	}

	/**
	 * Unlike historyItemDataContains, this uses List.remove, which depends on
	 * StampThumbnail.equals and removes at most one entry.
	 */
	public void removeHistoryItemData(StampThumbnail stamp) {
		this.historyItemData.remove(stamp);
	}

	public void setMyBoxCapacityMax() {
		this.myBoxCapacity = 9999;
	}

	/**
	 * A true argument sets the capacity to 9999 and a false one resets it to 100;
	 * setIsMember(false) alone does not lower the capacity.
	 */
	public void setMyBoxCapacityMax_Tapjoy(boolean tapjoyIsMember) {
		if (tapjoyIsMember) {
			Log.v(TAG, "TapjoyIsMember");
			this.myBoxCapacity = 9999;
		} else {
			this.myBoxCapacity = 100;
		}
	}

	public void setPreferences(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	public void setIsMember(boolean isMember) {
		if (isMember) {
			this.setMyBoxCapacityMax();
		}
		this.isMember = isMember;
	}

	/**
	 * A non-null ticket is stored and marks the user as a member, while null clears membership.
	 * Both branches need preferences set beforehand and use commit, which writes synchronously.
	 */
	public void setTicket(String ticket) {
		if (ticket != null) {
			this.ticket = ticket;
			this.setIsMember(true);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("ticket", ticket);
			editor.putBoolean("isMember", true);
			editor.commit();
		} else {
			this.setIsMember(false);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("ticket", null);
			editor.putBoolean("isMember", false);
			editor.commit();
		}
	}

	/**
	 * Maps the locale's toString form to a numeric id: "ja_JP" or "ja" gives 1, while a locale
	 * such as "en_US" matches no branch and gets the default 2.
	 */
	public void setLocale(Locale locale) {
		if (locale.toString().equals("ja_JP") || locale.toString().equals("ja")) {
			locale_id = 1;
		} else if (locale.toString().equals("th_TH") || locale.toString().equals("th")) {
			locale_id = 3;
		} else if (locale.toString().equals("zh_CN") || locale.toString().equals("zh_CN")) {
			locale_id = 4;
		} else if (locale.toString().equals("ko_KR") || locale.toString().equals("ko")) {
			locale_id = 5;
		} else if (locale.toString().equals("zh_TW") || locale.toString().equals("zh_TW")) {
			locale_id = 6;
		} else {
			locale_id = 2;
		}
	}

	public StampData getMyBoxStampData() {
		return this.myBoxStampData;
	}

	public StampData getFavoriteStampData() {
		return this.favoriteStampData;
	}

	public List<StampThumbnail> getHistoryItemData() {
		return this.historyItemData;
	}

	public int getCapacity() {
		return this.myBoxCapacity;
	}

	public boolean isMember() {
		return this.isMember;
	}

	public String getTicket() {
		return this.ticket;
	}

	public int getLocale() {
		return this.locale_id;
	}
}
