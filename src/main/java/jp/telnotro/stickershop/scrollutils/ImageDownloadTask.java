package jp.telnotro.stickershop.scrollutils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Shows the helper's loading icon, fetches the image in the background through ImageCache, then
 * shows the image or the helper's no-image icon.
 */
public class ImageDownloadTask extends SimpleImageDownloadTask {

	private ImageView imageView;

	private ImageDownloadHelper helper;

	public ImageDownloadTask(ImageView imageView, ImageDownloadHelper helper) {
		super(imageView.getContext());
		this.imageView = imageView;
		this.helper = helper;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before the fetch, so the row shows the loading icon in place of
		// any earlier image.
		imageView.setImageDrawable(helper.loading);
	}

	@Override
	public Bitmap getBitmap(String params) throws IOException {
		return helper.getBitmap(params);
	}

	@Override
	public void setResult(Bitmap result) {
		// Null means nothing could be decoded, and the row then shows the no-image icon.
		if (result != null) {
			imageView.setImageBitmap(result);
		} else {
			imageView.setImageDrawable(helper.noImage);
		}
	}

	public static abstract class ImageDownloadHelper {

		private Drawable loading;

		private Drawable noImage;

		public ImageDownloadHelper(Drawable loading, Drawable noImage) {
			this.loading = loading;
			this.noImage = noImage;
		}

		public abstract Bitmap getBitmap(String source) throws IOException;
	}

	/**
	 * Fetches the image from a URL (shop thumbnails).
	 */
	public static class MyImageDownloadHelper extends ImageDownloadHelper {

		public MyImageDownloadHelper(Drawable loading, Drawable noImage) {
			super(loading, noImage);
		}

		@Override
		public Bitmap getBitmap(String url) throws IOException {
			InputStream is = new URL(url).openStream();
			try {
				// decodeStream returns null for data it cannot decode, so bad content ends in the
				// no-image icon instead of an exception. The finally closes the stream on both
				// paths.
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		}
	}

	/**
	 * Reads the image from a local file path (My Box stickers).
	 */
	public static class MyBoxImageDownloadHelper extends ImageDownloadHelper {

		public MyBoxImageDownloadHelper(Drawable loading, Drawable noImage) {
			super(loading, noImage);
		}

		@Override
		public Bitmap getBitmap(String path) {
			// A missing or unreadable file yields null, not an exception.
			return BitmapFactory.decodeFile(path);
		}
	}
}
