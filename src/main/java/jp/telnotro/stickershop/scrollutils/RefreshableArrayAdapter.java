/*
 * Joins an ArrayAdapter to the pull-to-refresh endless list by handing it a refresh listener built
 * from two subclass hooks: getPagingSize sets the page size and getItemsOnRefresh loads the items.
 */
package jp.telnotro.stickershop.scrollutils;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.io.IOException;
import java.util.List;

public abstract class RefreshableArrayAdapter<T> extends ArrayAdapter<T>
    implements PullToRefreshEndlessListView.Refreshable<List<T>> {

  public RefreshableArrayAdapter(Context context, int textViewResourceId,
      List<T> objects) {
    super(context, textViewResourceId, objects);
  }

  @Override
  public PullToRefreshEndlessListView.RefreshListener<List<T>> getRefreshListener() {
    // Each call builds a fresh listener, and its getItems forwards the requested size to this
    // adapter's getItemsOnRefresh, so the loading logic stays in the subclass.
    return new PullToRefreshEndlessListView.DefaultRefreshListener<T>(this, getPagingSize()) {
      @Override
      public List<T> getItems(int size) throws IOException {
        return  RefreshableArrayAdapter.this.getItemsOnRefresh(size);
      }
    };
  }

  protected abstract int getPagingSize();
  protected abstract List<T> getItemsOnRefresh(int size) throws IOException;
}
