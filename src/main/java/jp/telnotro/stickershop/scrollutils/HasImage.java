package jp.telnotro.stickershop.scrollutils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * A screen whose lists load images. Images are not fetched while its list flings or while it is
 * paused; the scroll listener rebinds the rows once the list comes to rest.
 */
public interface HasImage {

	int getScrollState();

	class ListViewOnScrollListener implements AbsListView.OnScrollListener {

		/**
		 * Starts idle, so rows bind their images before any scroll happens.
		 */
		private int scrollState = SCROLL_STATE_IDLE;

		public int getScrollState() {
			return scrollState;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			this.scrollState = scrollState;
			// 画像取得再開: rebinding the visible rows fetches the images skipped while flinging
			if (scrollState == SCROLL_STATE_IDLE && view.getAdapter() instanceof BaseAdapter) {
				((BaseAdapter) view.getAdapter()).notifyDataSetChanged();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
		}
	}

	class Util {

		/**
		 * One flag for the whole process: pausing any screen stops loads on every screen until a
		 * resume.
		 */
		private static boolean paused = false;

		public static void onResume(Activity activity) {
			paused = false;
		}

		public static void onPause(Activity activity) {
			paused = true;
		}

		public static void onDestroy(Activity activity) {
			// Clears the cache for every screen, not only this activity's.
			ImageCache.clear();
		}

		public static void setImage(Context context, String url, ImageView imageView,
				Drawable loading, Drawable noImage) {
			// The fling check applies only when context implements HasImage; other contexts load
			// unless paused. A skipped row keeps the loading icon.
			if (paused || (context instanceof HasImage
					&& ((HasImage) context).getScrollState() == AbsListView.OnScrollListener.SCROLL_STATE_FLING)) {
				imageView.setImageDrawable(loading);
			} else {
				new ImageDownloadTask(imageView,
						new ImageDownloadTask.MyImageDownloadHelper(loading, noImage)).execute(url);
			}
		}
	}
}
