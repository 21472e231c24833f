/*
 * Groups a date string with a list of StampThumbnail entries; the setter stores the caller's list
 * reference and the getter hands back that same reference.
 */
package jp.telnotro.stickershop.data;

import java.util.List;

public class NewArrivals extends BaseItem{

	private String new_date;

	private List<StampThumbnail> stickers;

	public void setNewDate(String new_date) {
		this.new_date = new_date;
	}

	public void setStickers(List<StampThumbnail> stickers) {
		this.stickers = stickers;
	}

	public String getNewDate() {
		return this.new_date;
	}

	public List<StampThumbnail> getStickers() {
		return this.stickers;
	}

}
