/*
 * Mutable description of a pack: its text fields, two boolean flags, a price id and its list of
 * Stamp objects. Unlike Stamp, the flag setters here take booleans directly, so no string parsing
 * happens and both flags stay false until set.
 */
package jp.telnotro.stickershop.data;

import java.util.List;

public class SpecialPackDetail extends BaseItem {

	private String title;

	private boolean is_copyright;

	private String thumbnail_url;

	private String author;

	private String description;

	private boolean is_free;

	private String price_id;

	/**
	 * Keeps the exact list passed to setStickers, so changes made through the list returned by
	 * getStickers show up in this object.
	 */
	private List<Stamp> stickers;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIsCopyright(boolean is_copyright) {
		this.is_copyright = is_copyright;
	}

	public void setThumbnailUrl(String thumbnail_url) {
		this.thumbnail_url = thumbnail_url;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setIsFree(boolean is_free) {
		this.is_free = is_free;
	}

	public void setPriceId(String price_id) {
		this.price_id = price_id;
	}

	public void setStickers(List<Stamp> stickers) {
		this.stickers = stickers;
	}

	public String getTitle() {
		return this.title;
	}

	public boolean getIsCopyright() {
		return this.is_copyright;
	}

	public String getThumbnailUrl() {
		return this.thumbnail_url;
	}

	public String getAuthor() {
		return this.author;
	}

	public String getDescription() {
		return this.description;
	}

	public boolean getIsFree() {
		return this.is_free;
	}

	public String getPriceId() {
		return this.price_id;
	}

	public List<Stamp> getStickers() {
		return this.stickers;
	}

}
