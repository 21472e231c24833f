/*
 * Record of one sticker built from string data, where every int and boolean setter takes a string
 * and converts it on the way in. Integer fields go through Integer.parseInt, and each flag is true
 * only when its string parses to exactly 1. Equality depends on id alone, which is what lets
 * StampData find and remove a stamp by its id.
 */
package jp.telnotro.stickershop.data;

import java.io.Serializable;

public class Stamp implements Serializable {

	/**
	 * Label used as the first token of the toString output.
	 */
	private final String TAG = "Stamp";

	/**
	 * Zero until setId runs; equals compares only this value, so two stamps that never had setId
	 * called are equal.
	 */
	private int id = 0;

	private String title;

	private boolean is_free;

	private boolean is_new;

	private boolean is_copyright;

	private String thumbnail_url;

	private String description;

	private String date;

	private String author;

	private String price;

	private int category_id = 0;

	private String category_name;

	private int pack_id = 0;

	private String pack_name;

	private boolean is_favorite;

	private String file_path;

	private boolean is_deleted;

	/**
	 * Throws NumberFormatException for null, empty or non-numeric input such as "12a"; "42" sets
	 * id to 42.
	 */
	public void setId(String idString) {
		this.id = Integer.parseInt(idString);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Flag parsing: "1" gives true, "0" or "2" give false, and a non-numeric string throws before
	 * the field changes.
	 */
	public void setIsFree(String is_freeString) {
		this.is_free = Integer.parseInt(is_freeString) == 1;
	}

	public void setThumbnailUrl(String thumbnail_url) {
		this.thumbnail_url = thumbnail_url;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setIsNew(String is_newString) {
		this.is_new = Integer.parseInt(is_newString) == 1;
	}

	public void setIsCopyright(String is_copyrightString) {
		this.is_copyright = Integer.parseInt(is_copyrightString) == 1;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Same parsing as setId; category_id keeps its previous value if parsing throws.
	 */
	public void setCategoryId(String category_idString) {
		this.category_id = Integer.parseInt(category_idString);
	}

	public void setCategoryName(String category_name) {
		this.category_name = category_name;
	}

	public void setPackId(String pack_idString) {
		this.pack_id = Integer.parseInt(pack_idString);
	}

	public void setPackName(String pack_name) {
		this.pack_name = pack_name;
	}

	/**
	 * The favorite and deleted flags follow the same rule as setIsFree, where only "1" means true.
	 */
	public void setIsFavorite(String is_favoriteString) {
		this.is_favorite = Integer.parseInt(is_favoriteString) == 1;
	}

	public void setFilePath(String file_path) {
		this.file_path = file_path;
	}

	public void setIsDeleted(String is_deletedString) {
		this.is_deleted = Integer.parseInt(is_deletedString) == 1;
	}

	public int getId() {
		return this.id;
	}

	public String getTitle() {
		return this.title;
	}

	public boolean getIsFree() {
		return this.is_free;
	}

	public boolean getIsNew() {
		return this.is_new;
	}

	public boolean getIsCopyright() {
		return this.is_copyright;
	}

	public String getThumbnailUrl() {
		return this.thumbnail_url;
	}

	public String getDescription() {
		return this.description;
	}

	public String getDate() {
		return this.date;
	}

	public String getAuthor() {
		return this.author;
	}

	public String getPrice() {
		return this.price;
	}

	public int getCategoryId() {
		return this.category_id;
	}

	public String getCategoryName() {
		return this.category_name;
	}

	public int getPackId() {
		return this.pack_id;
	}

	public String getPackName() {
		return this.pack_name;
	}

	public boolean getIsFavorite() {
		return this.is_favorite;
	}

	public String getFilePath() {
		return this.file_path;
	}

	public boolean getIsDeleted() {
		return this.is_deleted;
	}

	/**
	 * Lists most fields for logging; date, author and price are not included.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(TAG);
		sb.append(", id : " + id);
		sb.append(", title : " + title);
		sb.append(", is_free : " + is_free);
		sb.append(", thumbnail_url : " + thumbnail_url);
		sb.append(", is_new : " + is_new);
		sb.append(", is_copyright : " + is_copyright);
		sb.append(", description : " + description);
		sb.append(", category_id : " + category_id);
		sb.append(", category_name : " + category_name);
		sb.append(", pack_id : " + pack_id);
		sb.append(", pack_name : " + pack_name);
		sb.append(", is_favorite : " + is_favorite);
		sb.append(", file_path : " + file_path);
		sb.append(", is_deleted : " + is_deleted);
		return sb.toString();
	}

	/**
	 * Two stamps are equal when they share the same id, whatever their other fields; a null or
	 * non-Stamp argument gives false.
	 */
	@Override
	public boolean equals(Object o) {
		return o != null && o instanceof Stamp && id == ((Stamp) o).id;
	}

}
