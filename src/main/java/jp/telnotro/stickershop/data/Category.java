/*
 * Mutable holder that pairs a category id with its name; both stay null until their setters run,
 * and neither is validated.
 */
package jp.telnotro.stickershop.data;

public class Category extends BaseItem {

	private String id;

	private String category_name;

	public void setCategoryId(String id) {
		this.id = id;
	}

	public void setCategoryName(String category_name) {
		this.category_name = category_name;
	}

	public String getCategoryId() {
		return this.id;
	}

	public String getCategoryName() {
		return this.category_name;
	}
}
