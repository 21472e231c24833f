/*
 * Keeps decoded bitmaps in one static map, with no size limit, until clear() is called; each
 * access locks the class so several loader threads can share it.
 */
package jp.telnotro.stickershop.scrollutils;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide bitmap cache keyed by URL or file path.
 */
public class ImageCache {

	private static final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public static synchronized Bitmap getImage(String key) {
		return cache.get(key);
	}

	public static synchronized void setImage(String key, Bitmap image) {
		cache.put(key, image);
	}

	public static synchronized void clear() {
		cache.clear();
	}
}
