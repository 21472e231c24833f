package jp.telnotro.stickershop.scrollutils;

import android.widget.ArrayAdapter;

import java.io.IOException;
import java.util.List;

/**
 * The refresh contract between a pull-to-refresh list and its adapter.
 */
public class PullToRefreshEndlessListView {

	public interface Refreshable<T> {
		RefreshListener<T> getRefreshListener();
	}

	public interface RefreshListener<T> {
		/**
		 * An IOException goes to the caller of getItems.
		 */
		T getItems(int size) throws IOException;
	}

	/**
	 * Fetches the next items for an ArrayAdapter, pagingSize at a time.
	 */
	public static abstract class DefaultRefreshListener<T> implements RefreshListener<List<T>> {

		protected final ArrayAdapter<T> adapter;

		protected final int pagingSize;

		/**
		 * Subclasses implement getItems; the adapter and pagingSize are kept for them to use.
		 */
		public DefaultRefreshListener(ArrayAdapter<T> adapter, int pagingSize) {
			this.adapter = adapter;
			this.pagingSize = pagingSize;
		}
	}
}
