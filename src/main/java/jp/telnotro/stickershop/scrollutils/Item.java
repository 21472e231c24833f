/*
 * Plain holder for one gallery entry: an int id, a text title, maker and price, and full and
 * thumbnail image URLs, each written through its own setter.
 */
package jp.telnotro.stickershop.scrollutils;

/**
 * One gallery item built by ItemDao.
 */
public class Item {

	private int id;

	private String title;

	private String maker;

	private String price;

	private String imageUrl;

	private String thumbnailUrl;

	public void setId(int id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMaker(String maker) {
		this.maker = maker;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}
}
