/*
 * Ordered list of Stamp objects with the newest additions at the front; membership checks and
 * removal use Stamp.equals, so they match by id.
 */
package jp.telnotro.stickershop.data;

import java.util.ArrayList;

public class StampData {

	private final String TAG = "StampData";

	private ArrayList<Stamp> stickers;

	public StampData() {
		this.stickers = new ArrayList<Stamp>();
	}

	public void addStampList(Stamp stamp) {
		if (this.stickers != null) {
			// Inserting at index 0 shifts the existing entries, so getStickers lists the most
			// recently added stamp first.
			this.stickers.add(0, stamp);
		}
	}

	public void removeStampList(Stamp stamp) {
		if (this.stickers.contains(stamp)) {
			this.stickers.remove(stamp);
		}
	}

	public ArrayList<Stamp> getStickers() {
		return this.stickers;
	}

	public int size() {
		return this.stickers.size();
	}

	public boolean contains(Stamp stamp) {
		return this.stickers.contains(stamp);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(Stamp.class.getSimpleName());
		return sb.toString();
	}
}
