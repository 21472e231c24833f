/*
 * Shows one list screen of stamp thumbnails or stamp categories, chosen by the global
 * MainActivity.STATE. On first view creation it starts load(page) or loadCategories(). Each runs a
 * DownloadTask whose download step picks an IStampDataRequest for the state and fetches data
 * through JSONParser or UserData. setResult then merges the page with the rows already shown and
 * builds a new adapter, which the request's setAdapter attaches with any "more loading" row.
 * Clicks return through that request's Callback to the listener. The inner request classes read
 * and write the fragment's fields directly, so the fragment holds one screen's state at a time.
 */
package jp.telnotro.stickershop.commonfragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import jp.telnotro.stickershop.MainActivity;
import jp.telnotro.stickershop.R;
import jp.telnotro.stickershop.data.Category;
import jp.telnotro.stickershop.data.NewArrivals;
import jp.telnotro.stickershop.data.Stamp;
import jp.telnotro.stickershop.data.StampData;
import jp.telnotro.stickershop.data.StampThumbnail;
import jp.telnotro.stickershop.data.UserData;
import jp.telnotro.stickershop.scrollutils.DownloadTask;
import jp.telnotro.stickershop.scrollutils.ListViewItemAdapter;
import jp.telnotro.stickershop.scrollutils.SearchCategoryItemAdapter;
import jp.telnotro.stickershop.util.JSONParser;
import jp.telnotro.stickershop.util.ViewConsts;

public class StampListFragment extends ListFragment{
	private final String TAG = "StampListFragment";
	/**
	 * Receives the list-created, click and grid callbacks. Most uses check it for null; the
	 * Callback methods do not, but onListItemClick reaches them only when it is set.
	 */
	private OnStampListSelectedListener mOnStampListSelectedListener;
	private Activity activity;
	private ListViewItemAdapter adapter;
	/**
	 * Items that click lookups index into. Each getData sets it, and the merge in setResult
	 * replaces it, so after several pages it holds every loaded item except the "more loading"
	 * rows.
	 */
	private List<StampThumbnail> stampList = null;
	/**
	 * The last parsed page; in the new arrivals feed it instead collects the up to 8 grid items.
	 */
	private List<StampThumbnail> stampThumbnails;
	/**
	 * Categories for the category screens. loadCategories replaces it with an empty list before
	 * each fetch, because both category requests append to it.
	 */
	private List<Category> categories = null;
	/**
	 * isInit stops onCreateView from loading again when the view is recreated. isContains is the
	 * scratch flag of the My Box category de-duplication. isGridLoaded records that the new
	 * arrivals grid already has its 8 items.
	 */
	private boolean isInit = false, isContains = false, isGridLoaded = false;
	private String jsonString, category_id, category_name;
	private Bundle bundle;
	/**
	 * The request chosen by the latest download. setResult and onListItemClick both use it, so it
	 * must belong to the adapter that is showing.
	 */
	IStampDataRequest stampDataRequest;
	private ListView listView;
	/**
	 * The first visible row, saved before an adapter is attached and restored after it. y is never
	 * changed, so the saved row returns flush with the top of the list.
	 */
	private int position = 0, y = 0;

	public interface OnStampListSelectedListener {
		public void onStampListCreated();

		public void onStampThumbnailListSelected(StampThumbnail stampThumbnail, int index);

		public void onStampCategoryListSelected(Category category, int index);

		public void onStampNewArrivalsGridDataLoaded(List<StampThumbnail> itemList);
	}

	public void setOnStampListSelectedListener(OnStampListSelectedListener listener) {
		mOnStampListSelectedListener = listener;
	}

	/**
	 * Stores the category id and name as arguments; the category-one, pack and feature requests
	 * read them back on every page.
	 */
	public static StampListFragment newInstance(Category category) {
		StampListFragment f = new StampListFragment();
		Bundle b = new Bundle();
		b.putString("category_id", category.getCategoryId());
		b.putString("category_name", category.getCategoryName());
		f.setArguments(b);
		return f;
	}

	/**
	 * Stores the search word as the "query" argument, which the word search request reads again on
	 * every page.
	 */
	public static StampListFragment newInstance(String query) {
		StampListFragment f = new StampListFragment();
		Bundle b = new Bundle();
		b.putString("query", query);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept in a field because loadCategories and initListViewItemAdapter build dialogs and
		// adapters with it, so it must be set before they run.
		activity = getActivity();

		if (isInit == false) {
			// Reset before the first load so the new arrivals feed sends its first 8 items to the
			// grid; a recreated view keeps the flag, so later pages all go to the list.
			isGridLoaded = false;
			// Category screens go through loadCategories and thumbnail screens through load(0),
			// which fetches page 0. The history and feature-all states have no case here, so
			// nothing loads for them on view creation.
			switch (MainActivity.STATE) {
			case ViewConsts.STATE_MYBOX_ALL:
				loadCategories();
				break;
			case ViewConsts.STATE_NEWARRIVALS:
				load(0);
				break;
			case ViewConsts.STATE_RANKING_FREE:
				load(0);
				break;
			case ViewConsts.STATE_RANKING_PAID:
				load(0);
				break;
			case ViewConsts.STATE_SEARCH_WORD:
				load(0);
				break;
			case ViewConsts.STATE_SEARCH_CATEGORY:
				loadCategories();
				break;
			case ViewConsts.STATE_SEARCH_CATEGORY_ONE:
				load(0);
				break;
			case ViewConsts.STATE_SEARCH_CATEGORY_PACK:
				load(0);
				break;
			case ViewConsts.STATE_SEARCH_CATEGORY_FEATURE:
				load(0);
				break;
			}
			isInit = true;
		}
		// Returns ListFragment's default list view; an adapter is attached later, when a download
		// finishes.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * checkPosition is the page number placed in the request URL; the Integer passed to execute is
	 * not read. Each call builds a new request object for the current state, so a state change
	 * between pages also changes the paging rules.
	 */
	public void load(int checkPosition) {
		activity = getActivity();
		DownloadTask<Integer, List<StampThumbnail>> task = new DownloadTask.DefaultDawnloadTask<Integer, List<StampThumbnail>>(activity, getResources().getString(R.string.dialog_message_loading)) {

			@Override
			public List<StampThumbnail> download(Integer... params) throws Exception {
				switch (MainActivity.STATE) {
				case ViewConsts.STATE_MYBOX_HISTORY:
					stampDataRequest = new StampMyBoxHistoryDataRequest();
					break;
				case ViewConsts.STATE_NEWARRIVALS:
					stampDataRequest = new StampNewArrivalsDataRequest();
					break;
				case ViewConsts.STATE_RANKING_FREE:
					stampDataRequest = new StampRankingFreeDataRequest();
					break;
				case ViewConsts.STATE_RANKING_PAID:
					stampDataRequest = new StampRankingPaidDataRequest();
					break;
				case ViewConsts.STATE_SEARCH_WORD:
					stampDataRequest = new StampSearchWordDataRequest();
					break;
				case ViewConsts.STATE_SEARCH_CATEGORY_ONE:
					stampDataRequest = new StampSearchCategoryOneDataRequest();
					break;
				case ViewConsts.STATE_SEARCH_CATEGORY_PACK:
					stampDataRequest = new StampSearchCategoryPackDataRequest();
					break;
				case ViewConsts.STATE_SEARCH_CATEGORY_FEATURE:
					stampDataRequest = new StampSearchCategoryFeatureDataRequest();
					break;
				case ViewConsts.STATE_FEATURE_ALL:
					stampDataRequest = new StampFeatureAllDataRequest();
					break;
				}

				// Overwrites the shared stampList field, so a null page leaves the field null even
				// though setResult receives an empty list. The Callback methods test for that
				// null.
				stampList = stampDataRequest.getData(checkPosition);
				// A page that failed or parsed to nothing (null) is handed on as an empty page.
				return stampList != null ? stampList : new ArrayList<StampThumbnail>();
			}

			// The parameter hides the field of the same name, which is why the merged list is
			// stored through StampListFragment.this below.
			@Override
			public void setResult(List<StampThumbnail> stampList) {
				// A list removed from its screen while it loaded shows nothing.
				if (getActivity() == null) {
					return;
				}
				if (mOnStampListSelectedListener != null) {
					mOnStampListSelectedListener.onStampListCreated();
				}

				// A previous adapter means this is a later page. Its real items come first and the
				// new page is appended, so the list grows page by page instead of being replaced.
				ListAdapter adapterBefore = getListAdapter();
				if (adapterBefore != null) {

					// keep the loaded items, dropping the "more loading" rows (id 0)
					List<StampThumbnail> stampListBefore = new ArrayList<StampThumbnail>();
					for (int i = 0; i < adapterBefore.getCount(); i++) {
						StampThumbnail st = (StampThumbnail) adapterBefore.getItem(i);
						// Every shown item id must parse as an integer, or this throws
						// NumberFormatException. The marker rows use "0" and "1", so they pass;
						// only "0" rows are dropped.
						int id = Integer.parseInt(st.getId());
						if (id != 0) {
							stampListBefore.add(st);
						}
					}
					// For example, 25 kept items plus a new page of 25 give 50 rows before
					// setAdapter decides on the next "more loading" row.
					stampListBefore.addAll(stampList);
					// Only builds the adapter; the request's setAdapter below attaches it, so that
					// call must come after this one.
					initListViewItemAdapter(stampListBefore);
					StampListFragment.this.stampList = stampListBefore;
				} else {
					initListViewItemAdapter(stampList);
				}

				int adapterCount = 0;
				if (adapter != null) {
					adapterCount = adapter.getCount();
				}

				// Hands the item count to the request, which adds any "more loading" row, attaches
				// the adapter and restores the scroll position.
				stampDataRequest.setAdapter(adapterCount);

			}
		};

		// If the task cannot be queued, the rejection message is shown in a dialog and no page is
		// loaded.
		try {
			task.execute(0);
		} catch (RejectedExecutionException e) {
			new AlertDialog.Builder(activity).setTitle("Error").setMessage(e.getMessage()).show();
		}
	}

	public void loadCategories() {
		// Uses the activity field without refreshing it, so onCreateView must have set it first.
		DownloadTask<Integer, List<Category>> task = new DownloadTask.DefaultDawnloadTask<Integer, List<Category>>(activity, getResources().getString(R.string.dialog_message_loading)) {
			@Override
			public List<Category> download(Integer... params) throws Exception {
				categories = new ArrayList<Category>();
				// Only the two category states choose a request here; in any other state the
				// previously chosen request is reused.
				if (MainActivity.STATE == ViewConsts.STATE_MYBOX_ALL) {
					stampDataRequest = new StampMyBoxAllDataRequest();
				} else if (MainActivity.STATE == ViewConsts.STATE_SEARCH_CATEGORY) {
					stampDataRequest = new StampSearchCategoryDataRequest();
				}
				categories = stampDataRequest.getCategoryData();
				return categories != null ? categories : new ArrayList<Category>();
			}

			@Override
			public void setResult(List<Category> stampList) {

				if (mOnStampListSelectedListener != null) {
					mOnStampListSelectedListener.onStampListCreated();
				}

				// The adapter receives the same list object as the categories field unless the
				// fetch returned null, so click positions in Callback index that field directly.
				SearchCategoryItemAdapter adapter = new SearchCategoryItemAdapter(activity, stampList) {

					@Override
					public List<Category> getItemsOnRefresh(int num_start) throws IOException {
						return null;
					}

					@Override
					protected int getPagingSize() {
						return 0;
					}

				};
				setListAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		};

		try {
			task.execute(0);
		} catch (RejectedExecutionException e) {
			new AlertDialog.Builder(activity).setTitle("Error").setMessage(e.getMessage()).show();
		}
	}

	/**
	 * Builds a ListViewItemAdapter over the given list and keeps it in the adapter field without
	 * attaching it. The overrides return null items and a paging size of 0; new rows come only
	 * through load pages.
	 */
	public void initListViewItemAdapter(List<StampThumbnail> list) {

		adapter = new ListViewItemAdapter(activity, list) {

			@Override
			public List<StampThumbnail> getItemsOnRefresh(int num_start) throws IOException {
				return null;
			}

			@Override
			protected int getPagingSize() {
				return 0;
			}
		};
	}

	public void clearStampList() {
		// Clears the list in place. An already empty list is left untouched.
		if (stampList.size() != 0) {
			stampList.clear();
		}
	}

	public void clearCategories() {
		// Clears the category list in place, as clearStampList does for items.
		if (categories.size() != 0) {
			categories.clear();
		}
	}

	/**
	 * A strategy for each screen state. getData(page) fetches thumbnails and getCategoryData
	 * fetches categories, and each class implements one of the two and returns null from the
	 * other. setAdapter(count) attaches the fragment's adapter with its paging row, and
	 * Callback(position) turns a clicked row into a listener call.
	 */
	interface IStampDataRequest {
		void setAdapter(int adapterCount);

		List<StampThumbnail> getData(int checkPosition);

		List<Category> getCategoryData();

		void Callback(int position);
	}

	class StampNewArrivalsDataRequest implements IStampDataRequest {
		public List<StampThumbnail> getData(int checkPosition) {
			// New lists for every page, so the list handed to onStampNewArrivalsGridDataLoaded is
			// not changed by later pages.
			stampList = new ArrayList<StampThumbnail>();
			stampThumbnails = new ArrayList<StampThumbnail>();

			jsonString = JSONParser.getData("new?page=" + checkPosition + "&locale_id=" + UserData.getInstance().getLocale());

			List<NewArrivals> newArrivals = JSONParser.parseNewArrivals(jsonString);

			if (newArrivals == null) {
				return null;
			} else {
				// Example with isGridLoaded false and a page of 25 non-null stickers: items 1 to 8
				// fill stampThumbnails and fire the grid callback once, and items 9 to 25 go to
				// stampList, giving 17 rows. With fewer than 8 stickers the callback does not fire
				// and the returned list is empty.
				for (NewArrivals na : newArrivals) {

					List<StampThumbnail> sts = na.getStickers();

					for (StampThumbnail st : sts) {
						if (st != null) {
							// the first 8 items go to the grid, the rest to the list
							if (isGridLoaded || stampThumbnails.size() >= 8) {
								stampList.add(st);
							} else {
								stampThumbnails.add(st);
								if (stampThumbnails.size() == 8) {
									isGridLoaded = true;
									if (mOnStampListSelectedListener != null) {
										mOnStampListSelectedListener.onStampNewArrivalsGridDataLoaded(stampThumbnails);
									}
								}
							}
						}
					}
				}
				return stampList;
			}
		}

		@Override
		public void Callback(int position) {
			// Row n maps to stampList item n - 1 here, while the other thumbnail screens use item
			// n.
			if (stampList != null && !stampList.isEmpty()) {
				mOnStampListSelectedListener.onStampThumbnailListSelected(stampList.get(position - 1), position);
			}
		}

		@Override
		public void setAdapter(int adapterCount) {
			// Loads after the first one exceed 18 items (e.g. 17 + 25 = 42), so only they save and
			// restore the scroll position; the first page is shown from the top.
			if (adapterCount > 18) {
				listView = getListView();
				position = listView.getFirstVisiblePosition();
			}

			// A "more loading" row is added when the count is 17 or 17 plus a multiple of 25, e.g.
			// 17, 42, 67. Any other count, such as 0 or 34, means the last page came back short or
			// empty, so no row is added.
			if ((adapterCount - 17) % 25 == 0) {
				// The id "0" makes setResult drop this row when the next page is merged.
				StampThumbnail thumbnailForReflesh = new StampThumbnail();
				thumbnailForReflesh.setId("0");
				thumbnailForReflesh.setTitle(getActivity().getResources().getString(R.string.stamp_more_loading));
				adapter.add(thumbnailForReflesh);
			}

			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
			if (adapterCount > 18) {
				// listView was fetched under the same condition above, so it is set whenever this
				// line runs.
				listView.setSelectionFromTop(position, y);
			}
		}

		public List<Category> getCategoryData() {
			return null;
		}
	}

	/**
	 * Free ranking pages (is_free=1), one page per load.
	 */
	class StampRankingFreeDataRequest implements IStampDataRequest {

		public List<StampThumbnail> getData(int checkPosition) {
			jsonString = JSONParser.getData("ranking?page=" + checkPosition + "&is_free=1&locale_id=" + UserData.getInstance().getLocale());

			stampThumbnails = JSONParser.parseRankingKeyword(jsonString);

			if (stampThumbnails == null) {
				return null;
			} else {
				stampList = stampThumbnails;
				return stampThumbnails;
			}
		}

		@Override
		public void Callback(int position) {
			if (stampList != null && !stampList.isEmpty()) {
				mOnStampListSelectedListener.onStampThumbnailListSelected(stampList.get(position), position);
			}
		}

		@Override
		public void setAdapter(int adapterCount) {

			// With full pages of 25, the first load gives 25 rows and the second 50, so only later
			// loads pass 26 and keep their scroll position.
			if (adapterCount > 26) {
				listView = getListView();
				position = listView.getFirstVisiblePosition();
			}

			// Counts of 25, 50 and 75 get a "more loading" row. Zero or a short count such as 40
			// gets none, which ends the paging.
			if ((adapterCount != 0) && (adapterCount % 25 == 0)) {
				StampThumbnail thumbnailForReflesh = new StampThumbnail();
				thumbnailForReflesh.setId("0");
				thumbnailForReflesh.setTitle(getActivity().getResources().getString(R.string.stamp_more_loading));
				adapter.add(thumbnailForReflesh);
			}

			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
			if (adapterCount > 26) {
				listView.setSelectionFromTop(position, y);
			}
		}

		public List<Category> getCategoryData() {
			return null;
		}
	}

	/**
	 * Paid ranking pages (is_free=0), paged like the free ranking.
	 */
	class StampRankingPaidDataRequest implements IStampDataRequest {

		public List<StampThumbnail> getData(int checkPosition) {
			jsonString = JSONParser.getData("ranking?page=" + checkPosition + "&is_free=0&locale_id=" + UserData.getInstance().getLocale());
			stampThumbnails = JSONParser.parseRankingKeyword(jsonString);

			if (stampThumbnails == null) {
				return null;
			} else {
				stampList = stampThumbnails;
				return stampThumbnails;
			}
		}

		@Override
		public void Callback(int position) {
			if (stampList != null && !stampList.isEmpty()) {
				mOnStampListSelectedListener.onStampThumbnailListSelected(stampList.get(position), position);
			}
		}

		@Override
		public void setAdapter(int adapterCount) {

			if (adapterCount > 26) {
				listView = getListView();
				position = listView.getFirstVisiblePosition();
			}

			// Same rule as the free ranking: only non-zero multiples of 25 get a "more loading"
			// row.
			if ((adapterCount != 0) && (adapterCount % 25 == 0)) {

				StampThumbnail thumbnailForReflesh = new StampThumbnail();
				thumbnailForReflesh.setId("0");
				thumbnailForReflesh.setTitle(getActivity().getResources().getString(R.string.stamp_more_loading));
				adapter.add(thumbnailForReflesh);
			}

			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
			if (adapterCount > 26) {
				listView.setSelectionFromTop(position, y);
			}
		}

		public List<Category> getCategoryData() {
			return null;
		}
	}

	/**
	 * Shows UserData's history in one piece. getData ignores the page, setAdapter adds no paging
	 * row and keeps no scroll position, and Callback does nothing, so clicks on these rows reach
	 * no listener.
	 */
	class StampMyBoxHistoryDataRequest implements IStampDataRequest {

		public List<StampThumbnail> getData(int checkPosition) {
			return UserData.getInstance().getHistoryItemData();
		}

		@Override
		public void Callback(int position) {

		}

		@Override
		public void setAdapter(int adapterCount) {
			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
		}

		public List<Category> getCategoryData() {
			return null;
		}
	}

	class StampMyBoxAllDataRequest implements IStampDataRequest {
		/**
		 * Builds one Category for each distinct category name among the My Box stamps. These
		 * categories carry a name but no id. The categories field must be non-null; loadCategories
		 * sets it to a new list first.
		 */
		public List<Category> getCategoryData() {
			StampData stampdata = UserData.getInstance().getMyBoxStampData();

			for (Stamp s : stampdata.getStickers()) {
				String category_name = s.getCategoryName();

				// add each category name only once
				isContains = true;
				for (int i = 0; i < categories.size(); i++) {
					String title = categories.get(i).getCategoryName();

					if (title.equals(category_name)) {
						isContains = false;
						break;
					} else {
						isContains = true;
					}
				}

				if (isContains) {
					Category category = new Category();
					category.setCategoryName(category_name);
					categories.add(category);
				}
			}
			return categories;
		}

		@Override
		public List<StampThumbnail> getData(int checkPosition) {
			return null;
		}

		@Override
		public void Callback(int position) {
			// The click position indexes the categories field directly.
			if (categories != null && !categories.isEmpty()) {
				mOnStampListSelectedListener.onStampCategoryListSelected(categories.get(position), position);
			}
		}

		@Override
		public void setAdapter(int adapterCount) {

		}
	}

	class StampSearchWordDataRequest implements IStampDataRequest {

		public List<StampThumbnail> getData(int checkPosition) {
			// Re-read on every page; the fragment must have been made with newInstance(String), or
			// the query is missing.
			bundle = getArguments();
			String query = bundle.getString("query");

			// Uri.encode percent-encodes the word so spaces and other reserved characters survive
			// in the URL.
			jsonString = JSONParser.getData("word_search?word=" + Uri.encode(query) + "&page=" + checkPosition + "&locale_id=" + UserData.getInstance().getLocale());
			stampThumbnails = JSONParser.parseRankingKeyword(jsonString);

			if (stampThumbnails == null) {
				// When parsing returns null, the result is one row with id "1" and the no-result
				// title. The merge keeps it, and it gets no "more loading" row because 1 is not a
				// multiple of 25.
				StampThumbnail thumbnailForNoResult = new StampThumbnail();
				thumbnailForNoResult.setId("1");
				thumbnailForNoResult.setTitle(getActivity().getResources().getString(R.string.stamp_search_no_result));
				stampList = new ArrayList<StampThumbnail>();
				stampList.add(thumbnailForNoResult);

				return stampList;
			} else {
				stampList = stampThumbnails;
				return stampThumbnails;
			}
		}

		@Override
		public void Callback(int position) {
			if (stampList != null && !stampList.isEmpty()) {
				mOnStampListSelectedListener.onStampThumbnailListSelected(stampList.get(position), position);
			}
		}

		@Override
		public void setAdapter(int adapterCount) {

			if (adapterCount > 26) {
				listView = getListView();
				position = listView.getFirstVisiblePosition();
			}

			if ((adapterCount != 0) && (adapterCount % 25 == 0)) {
				StampThumbnail thumbnailForReflesh = new StampThumbnail();
				thumbnailForReflesh.setId("0");
				thumbnailForReflesh.setTitle(getActivity().getResources().getString(R.string.stamp_more_loading));
				adapter.add(thumbnailForReflesh);
			}

			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
			if (adapterCount > 26) {
				listView.setSelectionFromTop(position, y);
			}
		}

		public List<Category> getCategoryData() {
			return null;
		}
	}

	class StampSearchCategoryDataRequest implements IStampDataRequest {

		public List<StampThumbnail> getData(int checkPosition) {
			return null;
		}

		public List<Category> getCategoryData() {
			// This local jsonString hides the field.
			String jsonString = JSONParser.getData("categories?locale_id=" + UserData.getInstance().getLocale());
			List<Category> categoriesDefault = JSONParser.parseCategoryAll(jsonString);

			if (categoriesDefault == null) {
				// On null, nothing is added, and loadCategories stores the null in categories,
				// which Callback checks before indexing.
				return null;
			} else {
				// The "feature all" entry with id "0" is added first, so list position 0 is always
				// that entry and the parsed categories follow in their order.
				Category specialCategory = new Category();
				specialCategory.setCategoryId("0");
				specialCategory.setCategoryName(getActivity().getResources().getString(R.string.feature_all_btn));
				categories.add(specialCategory);
				for (Category c : categoriesDefault) {
					String categoryName = c.getCategoryName();
					c.setCategoryName(categoryName);
					categories.add(c);
				}
				return categories;
			}
		}

		@Override
		public void Callback(int position) {
			if (categories != null && !categories.isEmpty()) {
				mOnStampListSelectedListener.onStampCategoryListSelected(categories.get(position), position);
			}
		}

		@Override
		public void setAdapter(int adapterCount) {

		}
	}

	class StampSearchCategoryOneDataRequest implements IStampDataRequest {

		public List<StampThumbnail> getData(int checkPosition) {
			bundle = getArguments();
			category_id = bundle.getString("category_id");
			category_name = bundle.getString("category_name");

			// Stickers of one category, with the id taken from the arguments; the pack request
			// differs only in its "/pack" path.
			jsonString = JSONParser.getData("categories/" + category_id + "/sticker?page=" + checkPosition + "&locale_id=" + UserData.getInstance().getLocale());
			stampThumbnails = JSONParser.parseCategoryStickyAll(jsonString);

			if (stampThumbnails == null) {
				return null;
			} else {
				stampList = stampThumbnails;
				return stampThumbnails;
			}
		}

		@Override
		public void Callback(int position) {
			if (stampList != null && !stampList.isEmpty()) {
				mOnStampListSelectedListener.onStampThumbnailListSelected(stampList.get(position), position);
			}
		}

		@Override
		public void setAdapter(int adapterCount) {

			// Same 26-row threshold and 25-row paging as the ranking screens.
			if (adapterCount > 26) {
				listView = getListView();
				position = listView.getFirstVisiblePosition();
			}

			if ((adapterCount != 0) && (adapterCount % 25 == 0)) {
				StampThumbnail thumbnailForReflesh = new StampThumbnail();
				thumbnailForReflesh.setId("0");
				thumbnailForReflesh.setTitle(getActivity().getResources().getString(R.string.stamp_more_loading));
				adapter.add(thumbnailForReflesh);
			}

			setListAdapter(adapter);
			adapter.notifyDataSetChanged();

			if (adapterCount > 26) {
				listView.setSelectionFromTop(position, y);
			}

		}

		public List<Category> getCategoryData() {
			return null;
		}
	}

	class StampSearchCategoryPackDataRequest implements IStampDataRequest {

		public List<StampThumbnail> getData(int checkPosition) {
			bundle = getArguments();
			category_id = bundle.getString("category_id");
			category_name = bundle.getString("category_name");

			// Packs of the category given in the arguments.
			jsonString = JSONParser.getData("categories/" + category_id + "/pack?page=" + checkPosition + "&locale_id=" + UserData.getInstance().getLocale());
			stampThumbnails = JSONParser.parseCategoryStickyAll(jsonString);

			if (stampThumbnails == null) {
				return null;
			} else {
				stampList = stampThumbnails;
				return stampThumbnails;
			}
		}

		@Override
		public void Callback(int position) {
			if (stampList != null && !stampList.isEmpty()) {
				mOnStampListSelectedListener.onStampThumbnailListSelected(stampList.get(position), position);
			}
		}

		@Override
		public void setAdapter(int adapterCount) {
			if (adapterCount > 26) {
				listView = getListView();
				position = listView.getFirstVisiblePosition();
			}

			if ((adapterCount != 0) && (adapterCount % 25 == 0)) {
				StampThumbnail thumbnailForReflesh = new StampThumbnail();
				thumbnailForReflesh.setId("0");
				thumbnailForReflesh.setTitle(getActivity().getResources().getString(R.string.stamp_more_loading));
				adapter.add(thumbnailForReflesh);
			}

			setListAdapter(adapter);
			adapter.notifyDataSetChanged();

			if (adapterCount > 26) {
				listView.setSelectionFromTop(position, y);
			}

		}

		public List<Category> getCategoryData() {
			return null;
		}
	}

	class StampSearchCategoryFeatureDataRequest implements IStampDataRequest {

		public List<StampThumbnail> getData(int checkPosition) {
			bundle = getArguments();
			category_id = bundle.getString("category_id");
			category_name = bundle.getString("category_name");

			// The category arguments are read, but this URL uses only the page and the locale.
			jsonString = JSONParser.getData("features?page=" + checkPosition + "&locale_id=" + UserData.getInstance().getLocale());
			stampThumbnails = JSONParser.parseSpecialAll(jsonString);

			if (stampThumbnails == null) {
				return null;
			} else {
				stampList = stampThumbnails;
				return stampThumbnails;
			}
		}

		@Override
		public void Callback(int position) {
			if (stampList != null && !stampList.isEmpty()) {
				mOnStampListSelectedListener.onStampThumbnailListSelected(stampList.get(position), position);
			}
		}

		@Override
		public void setAdapter(int adapterCount) {
			// Threshold 8 instead of 26, matching this screen's smaller pages.
			if (adapterCount > 8) {
				listView = getListView();
				position = listView.getFirstVisiblePosition();
			}

			// When there are exactly 8 rows and the last one carries the no-result title, that row
			// is removed before paging is decided. adapterCount still holds 8 afterwards, so 8 % 7
			// fails and no "more loading" row is added.
			if ((adapterCount == 8) && (adapter.getItem(adapterCount - 1).getTitle().equals(getActivity().getString(R.string.stamp_search_no_result)))) {
				adapter.remove(adapter.getItem(adapterCount - 1));
			}

			// Counts of 7, 14 or 21 get a "more loading" row. Zero also matches, so an empty
			// result still shows the row.
			if ((adapterCount % 7 == 0)) {
				StampThumbnail thumbnailForReflesh = new StampThumbnail();
				thumbnailForReflesh.setId("0");
				thumbnailForReflesh.setTitle(getActivity().getResources().getString(R.string.stamp_more_loading));
				adapter.add(thumbnailForReflesh);
			}

			setListAdapter(adapter);
			adapter.notifyDataSetChanged();

			if (adapterCount > 8) {
				listView.setSelectionFromTop(position, y);
			}

		}

		public List<Category> getCategoryData() {
			return null;
		}
	}

	class StampFeatureAllDataRequest implements IStampDataRequest {

		public List<StampThumbnail> getData(int checkPosition) {
			// Same endpoint and parser as the search-category feature list, but paged with the
			// 25-item rule and without reading arguments.
			jsonString = JSONParser.getData("features?page=" + checkPosition + "&locale_id=" + UserData.getInstance().getLocale());
			stampThumbnails = JSONParser.parseSpecialAll(jsonString);

			if (stampThumbnails == null) {
				return null;
			} else {
				stampList = stampThumbnails;
				return stampThumbnails;
			}
		}

		@Override
		public void Callback(int position) {
			if (stampList != null && !stampList.isEmpty()) {
				mOnStampListSelectedListener.onStampThumbnailListSelected(stampList.get(position), position);
			}
		}

		@Override
		public void setAdapter(int adapterCount) {
			// Same 26-row threshold and 25-row paging as the ranking screens.
			if (adapterCount > 26) {
				listView = getListView();
				position = listView.getFirstVisiblePosition();
			}

			if ((adapterCount != 0) && (adapterCount % 25 == 0)) {
				StampThumbnail thumbnailForReflesh = new StampThumbnail();
				thumbnailForReflesh.setId("0");
				thumbnailForReflesh.setTitle(getActivity().getResources().getString(R.string.stamp_more_loading));
				adapter.add(thumbnailForReflesh);
			}

			setListAdapter(adapter);
			adapter.notifyDataSetChanged();

			if (adapterCount > 26) {
				listView.setSelectionFromTop(position, y);
			}

		}

		public List<Category> getCategoryData() {
			return null;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (null != mOnStampListSelectedListener) {
			// Passes the raw list position; each request maps it to its own list, stampList or
			// categories. A previous load must have set stampDataRequest.
			stampDataRequest.Callback(position);
		}
	}
}
