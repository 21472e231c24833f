package jp.telnotro.stickershop.scrollutils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>
 * A ListAdapter which wraps another ListAdapter, for the purpose
 * of appending data to a View from a remote data source.<br>
 * スクロールで次のデータを追加していくアダプター
 * </p>
 * 
 * <p>
 * This will display some pending view, with the contents of the wrapped
 * adapter following as additional views are appended. The pending view will
 * be visible while new data is being fetched. If new data does come in,
 * the presumably wrapped ListAdapter will be modified in some fashion
 * (typically triggering an update of the View via notifyDataSetChanged()).
 * </p>
 */
public abstract class EndlessAdapter extends AdapterWrapper {
	/** itemView(not dummy) */
	private View pendingView = null;
	private Context context;
	private int pendingResource = -1;
	/** 一度に追加するアイテム数 */
	private int pagingSize;
	/** dummy item view. index is same as "getCount()-1" */
	private View dummyView = null;
	/** add dummy item flag. if true, add dummyView to GridView */
	private AtomicBoolean keepOnAppending = new AtomicBoolean(true);
	
	/**
	 * exe when append mode
	 * @return true, keep appending (dummy item stays)
	 */
	protected abstract boolean cacheInBackground() throws Exception;
	protected abstract View getDummyView(final ViewGroup parent);
	/**
	 * is fired after cacheInBackground() finished without exception
	 */
	protected abstract void appendCachedData();
	
	
	
	/**
	 * @param context
	 * @param wrapped
	 * @param pendingResource The layout resource ID to be shown while waiting for data
	 */
	public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource, int pagingSize) {
		super(wrapped);
		this.context = context;
		this.pendingResource = pendingResource;
		this.pagingSize = pagingSize;
	}
	
	/**
	 * Subclasses must override this method to supply the View to be shown
	 * when they are waiting for data. The View returned by this method should
	 * be static -- something simple that gets inflated, but otherwise stays
	 * the same.
	 * 
	 * @param parent The eventual parent of this View
	 * @return A new View representing pending data
	 */
	protected View getPendingView(ViewGroup parent) {
		if (context == null) {
			throw new RuntimeException("You must either override getPendingView() " +
				"or supply a pending View resource via the " +
				"constructor");
		}
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(pendingResource, parent, false);
	}
	
	protected Context getContext() {
		return context;
	}

	/**
	 * Leaves context null and pendingResource -1, so getPendingView() throws unless a subclass
	 * overrides it.
	 */
	public EndlessAdapter(ListAdapter wrapped, int pagingSize) {
		super(wrapped);
		this.pagingSize = pagingSize;
	}
	
	/**
	 * 
	 * Subclasses can override this if they want the callback to accept
	 * a trigger View (e.g., the row that was kicked off from)
	 * 
	 * @param pendingView The pending View
	 * @param e The exception thrown by cacheInBackground()
	 * @return the data available or not
	 */
	protected boolean onException(View pendingView, Exception e) {
		Log.e("EndlessAdapter", "Exception in cacheInBackground()", e);
		return (false);
	}
	
	/**
	 * count + 1(at least)
	 */
	@Override
	public int getCount() {
		// While appending, one extra slot past the wrapped items holds the dummy view; once
		// keepOnAppending turns false the count drops back to the wrapped count and the dummy
		// disappears.
		return (keepOnAppending.get() ? super.getCount() + 1 : super.getCount());
	}
	
	/**
	 * wrapped view types + 1 dummy item
	 */
	@Override
	public int getViewTypeCount() {
		// Always one more type, even after appending stops, because a ListView expects the view
		// type count to stay fixed for the life of the adapter.
		return (super.getViewTypeCount() + 1);
	}
	
	/**
	 * dummyview id is -1(IGNORE_ITEM_VIEW_TYPE)
	 * @return -1
	 */
	@Override
	public int getItemViewType(int position) {
		// The slot at the wrapped count is the dummy; IGNORE_ITEM_VIEW_TYPE keeps it out of view
		// recycling, so it is never handed back as a wrapped row's convertView.
		if (position == getWrappedAdapter().getCount()) {
			return (IGNORE_ITEM_VIEW_TYPE);
		}
		return (super.getItemViewType(position));
	}
	
	/**
	 * 
	 * @param position listview index
	 * @param convertView dummyview contents，else，anotheritem's view
	 * @param parent base view
	 * @return contents view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = null;
		
		if (position == super.getCount() && keepOnAppending.get()) {
			// The dummy is built once and the same instance is returned on every later call.
			if (dummyView == null) {
				dummyView = getDummyView(parent);
			}
			
			result = dummyView;
		} else {
			result = super.getView(position, convertView, parent);
		}
		
		return (result);
	}
	
	
	/**
	 * append thread
	 */
	class AppendTask extends AsyncTask<Void, Void, Exception> {
		/** execute when thread-start */
		@Override
		protected Exception doInBackground(Void... params) {
			Exception result = null;
			try {
				// Runs off the UI thread while getCount() reads the flag on it, which is why the
				// flag is an AtomicBoolean.
				keepOnAppending.set(cacheInBackground());
			} catch (Exception e) {
				result = e;
			}
			return (result);
		}
		/** execute when thread-end */
		@Override
		protected void onPostExecute(Exception e) {
			if (e == null) {
				appendCachedData();
			} else {
				// onException decides whether the dummy stays; the default returns false, which
				// stops appending.
				keepOnAppending.set(onException(pendingView, e));
			}
			pendingView = null;
			notifyDataSetChanged();
		}
	}
}
