/*
 * Answers the count, item, id, view-type and view queries from the wrapped ListAdapter, so a
 * subclass can override just the calls it changes. Other members, such as isEnabled, hasStableIds
 * and observer registration, keep BaseAdapter's own behaviour.
 */
package jp.telnotro.stickershop.scrollutils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Adapter that hands every call on to the ListAdapter it wraps.
 */
public class AdapterWrapper extends BaseAdapter {

	/**
	 * Set once in the constructor; getWrappedAdapter exposes it.
	 */
	private ListAdapter wrapped;

	public AdapterWrapper(ListAdapter wrapped) {
		this.wrapped = wrapped;
	}

	public ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	@Override
	public int getCount() {
		return wrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		return wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return wrapped.getItemId(position);
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return wrapped.getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return wrapped.getView(position, convertView, parent);
	}
}
