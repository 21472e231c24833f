/*
 * Shows stamp rankings with a paid/free button pair above a StampListFragment embedded in the
 * layout's container. Each button writes its mode to the shared MainActivity.STATE, resets
 * MainActivity.page to 0, swaps which button is enabled, and clears and reloads the list from page
 * 0. Taps on list items reach the hosting activity through OnRankingSelectedListener, which
 * onAttach requires it to implement. The list's other callbacks are ignored.
 */
package jp.telnotro.stickershop.mainfragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.List;

import jp.telnotro.stickershop.MainActivity;
import jp.telnotro.stickershop.R;
import jp.telnotro.stickershop.commonfragment.StampListFragment;
import jp.telnotro.stickershop.data.Category;
import jp.telnotro.stickershop.data.StampThumbnail;
import jp.telnotro.stickershop.util.ViewConsts;

public class RankingFragment extends Fragment {

	final private String TAG = RankingFragment.class.getSimpleName();

	/** StampListFragment */
	private StampListFragment stampListFragment;
	/** ImageButton (有料) */
	private ImageButton mButtonPay;
	/** ImageButton (無料) */
	private ImageButton mButtonFree;
	
	/** リスナー(選択時) */
	private OnRankingSelectedListener mOnRankingSelectedListener;
	/** リスナーのインターフェース */
	public interface OnRankingSelectedListener {
		public abstract void onRankingSelected(StampThumbnail stamp, int position);
	}
	/** リスナー設定メソッド */
	public void setOnRankingSelectedListener(OnRankingSelectedListener l) {
		mOnRankingSelectedListener = l;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        if (activity instanceof OnRankingSelectedListener) {
            // This replaces any listener set earlier, and an activity without the interface makes
            // attachment fail with ClassCastException.
            mOnRankingSelectedListener = (OnRankingSelectedListener) activity;
        } else {
            throw new ClassCastException("activity が OnRankingSelectedListener を実装していません.");
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.ranking, container, false);
		// The buttons are wired before stampListFragment is assigned below, but their handlers
		// read the field only when clicked, by which time this method has set it.
		initButton(v);

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		stampListFragment = new StampListFragment();
		
		//StampListFragment - リスナー設置
		stampListFragment.setOnStampListSelectedListener(new StampListFragment.OnStampListSelectedListener() {
			@Override
			public void onStampListCreated() {
				// 処理なし
			}

			@Override
			public void onStampCategoryListSelected(Category category, int position) {
				// 処理なし
			}

			@Override
			public void onStampThumbnailListSelected(StampThumbnail stamp, int position) {
				if (mOnRankingSelectedListener != null) {
					mOnRankingSelectedListener.onRankingSelected(stamp, position);
				}
			}

			@Override
			public void onStampNewArrivalsGridDataLoaded(List<StampThumbnail> stampThumbnails) {
				// 処理なし	
			}
		});

		// replace, not add: a list left in the container by an earlier view is removed.
		ft.replace(R.id.fl_ranking_fragment, stampListFragment);
		// commit is asynchronous, so the embedded list is attached only after this method returns.
		ft.commit();

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * ImageButton(無料、有料)の初期化をします。
	 * @param View v
	 */
	public void initButton(View v) {

		mButtonPay = (ImageButton) v.findViewById(R.id.btn_pay);
		mButtonPay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity.STATE = ViewConsts.STATE_RANKING_PAID;
				// The page counter is shared through MainActivity, so it is reset before load(0)
				// restarts paging for the new mode.
				MainActivity.page = 0; //リストページ数初期化
				// The disabled button marks the current mode and cannot be pressed again to reload
				// that same mode.
				mButtonPay.setEnabled(false);
				mButtonFree.setEnabled(true);
				stampListFragment.clearStampList(); //リストクリア
				stampListFragment.load(0); //スタンプリストロード
			}

		});

		mButtonFree = (ImageButton) v.findViewById(R.id.btn_free);
		mButtonFree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity.STATE = ViewConsts.STATE_RANKING_FREE;
				MainActivity.page = 0; //リストページ数初期化
				mButtonPay.setEnabled(true);
				mButtonFree.setEnabled(false);
				stampListFragment.clearStampList(); //リストクリア
				stampListFragment.load(0); //スタンプリストロード
			}

		});

		// ボタン有効化・無効化の設定
		mButtonPay.setEnabled(false);
		mButtonFree.setEnabled(true);
	}

	/**
	 * StampListFragmentを取得します。
	 * @return StampListFragment
	 */
	public StampListFragment getStampListFragment() {
		// The value is null until onCreateView runs.
		return stampListFragment;
	}

}
