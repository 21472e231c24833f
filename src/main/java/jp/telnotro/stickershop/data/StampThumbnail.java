package jp.telnotro.stickershop.data;

/**
 * One row of a shop list: a sticker, a pack or a feature. The id is kept as the server's string;
 * the lists add rows of their own with id "0" (more loading) and "1" (no result).
 */
public class StampThumbnail extends BaseItem {

	/**
	 * Held as a string, so the list's own "0" and "1" rows must be compared with equals.
	 */
	private String id;

	private String title;

	private String thumbnail_url;

	/**
	 * False until setIsFree is called, so a row built without it reads as not free.
	 */
	private boolean is_free;

	private String author;

	private String description;

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setThumbnailUrl(String thumbnail_url) {
		this.thumbnail_url = thumbnail_url;
	}

	public void setIsFree(boolean is_free) {
		this.is_free = is_free;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getId() {
		return this.id;
	}

	public String getTitle() {
		return this.title;
	}

	public String getThumbnailUrl() {
		return this.thumbnail_url;
	}

	public boolean getIsFree() {
		return this.is_free;
	}

	public String getAuthor() {
		return this.author;
	}

	public String getDescription() {
		return this.description;
	}

}
