/*
 * Builds the search screen: a word box above a StampListFragment embedded in the layout's
 * container that lists categories. Picking a category forwards it to the hosting activity and
 * hides the word box. Pressing enter or the keyboard action with non-empty text hides the soft
 * keyboard and forwards the word. onAttach requires the activity to implement
 * OnSearchSelectedListener, and onActivityCreated marks category search in MainActivity.STATE.
 * changeHeaderViewSearch and showCategoryListFragment let outside callers show the word box and
 * the category list again.
 */
package jp.telnotro.stickershop.mainfragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.telnotro.stickershop.MainActivity;
import jp.telnotro.stickershop.R;
import jp.telnotro.stickershop.commonfragment.StampListFragment;
import jp.telnotro.stickershop.data.Category;
import jp.telnotro.stickershop.data.StampThumbnail;
import jp.telnotro.stickershop.util.ViewConsts;

public class SearchFragment extends Fragment {

	final private String TAG = SearchFragment.class.getSimpleName();

	/** StampListFragment */
	private StampListFragment stampCategoryListFragment;
	/** LinearLayout (検索ワード入力部分) */
	private LinearLayout ll_search_word;
	/** EditText (検索ワード入力部分) */
	private EditText et_search;
	
	/** リスナー(選択時) */
	private OnSearchSelectedListener mOnSearchSelectedListener;
	/** リスナーのインターフェース */
	public interface OnSearchSelectedListener {
		public abstract void onSearchCategorySelected(Category category, int position);
		public abstract void onSearchWordExecuted(String s);
	}
	/** リスナー設定メソッド */
	public void setOnSearchSelectedListener(OnSearchSelectedListener l) {
		mOnSearchSelectedListener = l;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        if (activity instanceof OnSearchSelectedListener) {
            // This replaces any listener set earlier, and an activity without the interface makes
            // attachment fail with ClassCastException.
            mOnSearchSelectedListener = (OnSearchSelectedListener) activity;
        } else {
            throw new ClassCastException("activity が OnSearchSelectedListener を実装していません.");
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.search, container, false);
		initView(v);

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		stampCategoryListFragment = new StampListFragment();
		
		//StampListFragment - リスナー設置
		stampCategoryListFragment.setOnStampListSelectedListener(new StampListFragment.OnStampListSelectedListener() {
			@Override
			public void onStampListCreated() {
					//処理なし
			}

			@Override
			public void onStampCategoryListSelected(Category category, int position) {
				if (mOnSearchSelectedListener != null) {
					mOnSearchSelectedListener.onSearchCategorySelected(category, position);
				}
				// The word box is hidden even when no listener is set.
				ll_search_word.setVisibility(View.GONE);
			}

			@Override
			public void onStampThumbnailListSelected(StampThumbnail stamp, int position) {
				// 処理なし		
			}

			@Override
			public void onStampNewArrivalsGridDataLoaded(List<StampThumbnail> stampThumbnails) {
				// 処理なし	
			}

		});

		// replace, not add: a list left in the container by an earlier view is removed.
		ft.replace(R.id.fl_search_fragment, stampCategoryListFragment);
		// commit only schedules the replacement, so the category list is attached after this
		// method returns.
		ft.commit();

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The state is set before super, each time the activity is created for this fragment, to
		// mark category search as the current screen.
		MainActivity.STATE = ViewConsts.STATE_SEARCH_CATEGORY;
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Viewの初期化をします。
	 */
	public void initView(View v) {
		//検索ワードレイアウトの設定
		ll_search_word = (LinearLayout)v.findViewById(R.id.ll_search_word);
		et_search = (EditText) v.findViewById(R.id.et_search_word);
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The key-down event is consumed so that only key-up runs the search, once per
				// press; the keyboard's action key gives a null event and runs it at once.
				if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
					return true;
				} else if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
					// The text is read from the view that raised the event, which is et_search.
					Editable word = v.getEditableText();
					
					// Empty input is ignored but the method still returns true, so the key or
					// action is consumed and nothing further happens.
					if (word != null && word.length() != 0) {
						// The keyboard is hidden before forwarding, so it is already gone when the
						// activity reacts to the word.
						InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
						// The word is passed on as a String made from the editable text.
						mOnSearchSelectedListener.onSearchWordExecuted(word.toString());
					}
					return true;
				}
				
				// Other event actions, such as ACTION_MULTIPLE, return false and leave the event
				// to the default handling.
				return false;
			}
		});
	}
	
	/**
	 * ヘッダーViewの検索窓の表示・非表示を変更します。
	 * @param isVisible boolean(true:表示, false:非表示)
	 */
	public void changeHeaderViewSearch(boolean isVisible) {

		// Before initView runs, the field is null and the call does nothing.
		if (ll_search_word != null) {
			if (isVisible) {
				ll_search_word.setVisibility(View.VISIBLE);
			} else {
				ll_search_word.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * CategoryListFragment(カテゴリー選択用)を表示します。
	 */
	public void showCategoryListFragment() {
		// show only reverses an earlier hide of this fragment, and commit schedules it instead of
		// applying it at once.
		if (stampCategoryListFragment != null) {
			FragmentTransaction ft_ = getFragmentManager().beginTransaction();
			ft_.show(stampCategoryListFragment);
			ft_.commit();
		}
	}
	
	/**
	 * StampListFragment - カテゴリー選択時
	 */
	public void onSearchCategorySelected(Category category, int position) {
		//処理なし
	}

}
