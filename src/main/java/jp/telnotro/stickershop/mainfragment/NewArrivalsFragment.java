/*
 * Builds the new-arrivals screen by embedding a StampListFragment into the layout and, once that
 * list reports it was created, adding a header above it. The header shows yesterday's date, a
 * ViewFlipper of featured stamps fetched page by page from the server, and a four-column grid of
 * stamps that the list delivered earlier through onStampNewArrivalsGridDataLoaded. Taps on grid
 * images, flipper pages and list rows are forwarded to the hosting activity, which onAttach
 * requires to implement the listener interface. The isGridLoaded flag keeps the header from being
 * added twice and is cleared in onActivityCreated. State shared through MainActivity includes
 * STATE, the scroll listener and the loading and no-image icons.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import jp.telnotro.stickershop.MainActivity;
import jp.telnotro.stickershop.R;
import jp.telnotro.stickershop.commonfragment.StampListFragment;
import jp.telnotro.stickershop.data.Category;
import jp.telnotro.stickershop.data.StampThumbnail;
import jp.telnotro.stickershop.data.UserData;
import jp.telnotro.stickershop.scrollutils.HasImage;
import jp.telnotro.stickershop.scrollutils.ImageDownloadTask;
import jp.telnotro.stickershop.util.JSONParser;
import jp.telnotro.stickershop.util.ViewConsts;

public class NewArrivalsFragment extends Fragment {

	final private String TAG = NewArrivalsFragment.class.getSimpleName();

	/** アクティビティ */
	private Activity activity;
	/** 最新入荷アイテムを格納するリスト(グリッド表示用) */
	private List<StampThumbnail> stampGridThumbnails;
	/** 最新入荷アイテムを格納するリスト(ViewFlipper表示用) */
	private List<StampThumbnail> stampViewFlipperThumbnails;
	/** Boolean値(すでにグリッドが表示されたかどうか) */
	private boolean isGridLoaded = false;

	/** リスナー(選択時) */
	private OnNewArrivalsListSelectedListener mOnNewArrivalsListSelectedListener;
	/** リスナーのインターフェース */
	public interface OnNewArrivalsListSelectedListener {
		/**
		 * The position is the stamp's index in the grid list, read back from the tapped image's
		 * tag.
		 */
		public abstract void onNewArrivalsGridSelected(StampThumbnail stamp, int position);

		/**
		 * The position is passed through unchanged from the embedded StampListFragment.
		 */
		public abstract void onNewArrivalsListSelected(StampThumbnail stamp, int position);

		/**
		 * The position is the index in the reversed feature list, so it matches the flipper's
		 * child order.
		 */
		public abstract void onNewArrivalsViewFlipperSelected(StampThumbnail stamp, int position);
	}
	/** リスナー設定メソッド */
	public void setOnNewArrivalsListSelectedListener(
			OnNewArrivalsListSelectedListener l) {
		mOnNewArrivalsListSelectedListener = l;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        // This replaces any listener passed to the setter earlier, and an activity that lacks the
        // interface fails attachment with ClassCastException.
        if (activity instanceof OnNewArrivalsListSelectedListener) {
            mOnNewArrivalsListSelectedListener = (OnNewArrivalsListSelectedListener) activity;
        } else {
            throw new ClassCastException("activity が OnNewArrivalsListSelectedListener を実装していません.");
        }
	}
	
	/** ImageButton (ViewFlipper左) */
	private ImageButton ib_arrow_left;
	/** ImageButton (ViewFlipper右) */
	private ImageButton ib_arrow_right;
	/** TextView (最新入荷の日付) */
	private TextView tv_newarrivals;
	/** ViewFlipper */
	private ViewFlipper viewFlipper;
	/** Animation */
	private Animation inFromRightAnimation, inFromLeftAnimation, outToRightAnimation, outToLeftAnimation;
	
	/** StampListFragment */
	private StampListFragment stampListFragment;
	/** LinearLayout (一時変数) */
	private LinearLayout ll_temp;
	/** LinearLayout (GridViewを複数個保持) */
	private LinearLayout ll_grid_parent_new;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = getActivity();
		View v = inflater.inflate(R.layout.newarrivals, container, false);
		
		// The shared screen state is set on every view creation, so it reads new arrivals as soon
		// as this view is built.
		MainActivity.STATE = ViewConsts.STATE_NEWARRIVALS;
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		stampListFragment = new StampListFragment();
		
		//画像取得再開用のonScrollListener(シングルトン)
		if(MainActivity.onScrollListener == null) {
			MainActivity.onScrollListener = new HasImage.ListViewOnScrollListener();
		}
		
		//StampListFragment - リスナー設置(ヘッダーViewは、onStampListCreated()内で実装)
		stampListFragment.setOnStampListSelectedListener(new StampListFragment.OnStampListSelectedListener() {
			@Override
			public void onStampListCreated() {
				// The flag stops a second onStampListCreated call for the same view from adding
				// another header and grid.
				if (!isGridLoaded) {
					// setHeaderView must run first, because it assigns ll_grid_parent_new, which
					// the loop below adds rows to, and it also fills the flipper.
					View v = setHeaderView(inflater);
					// If the grid data has not arrived yet, the header is added with an empty
					// grid, and because the flag is then set, the grid is not built later for this
					// view.
					if (stampGridThumbnails != null) {
						for (int i = 0; i < stampGridThumbnails.size(); i++) {
							// Every fourth index opens a new horizontal row, so with 6 stamps
							// indices 0 to 3 share one row and 4 and 5 share the next.
							if (i % 4 == 0) {
								ll_temp = new LinearLayout(activity);
								LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								ll_temp.setLayoutParams(ll_params);
								ll_temp.setOrientation(LinearLayout.HORIZONTAL);
							}
							final int id = i;

							ImageView imageView = new ImageView(activity);
							// Zero width with weight 1 splits the row's width equally at 150
							// pixels high, so a full row gives each image a quarter and a last row
							// of two images gives each image half.
							LinearLayout.LayoutParams iv_params = new LinearLayout.LayoutParams(0, 150, 1);
							imageView.setLayoutParams(iv_params);
							imageView.setTag(i);
							imageView
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											mOnNewArrivalsListSelectedListener
													.onNewArrivalsGridSelected(
															stampGridThumbnails.get(id),
															Integer.parseInt(v
																	.getTag()
																	.toString()));
										}
									});
							// ダウンロード
							String thumbnail_url = stampGridThumbnails.get(i).getThumbnailUrl();
							ImageDownloadTask task = new ImageDownloadTask(imageView, 
									new ImageDownloadTask.MyImageDownloadHelper(MainActivity.loadingIcon, MainActivity.noImageIcon));
							task.execute(thumbnail_url);
							ll_temp.addView(imageView);
							// A row is attached once its fourth cell is filled, or at the last
							// stamp for a shorter row; for 6 stamps this happens at i = 3 and i =
							// 5.
							if (i % 4 == 3) {
								ll_grid_parent_new.addView(ll_temp); //行(4列)追加
							} else if (i == (stampGridThumbnails.size() - 1)) {
								ll_grid_parent_new.addView(ll_temp); //行(1-3列)追加
							}
						}
					}
					// 背景指定
					ListView listview = stampListFragment.getListView();
					listview.setBackgroundResource(R.drawable.bg_body_repeat);
					// ヘッダー追加
					listview.addHeaderView(v);
					// フラグ建て
					isGridLoaded = true;
				}

			}

			@Override
			public void onStampCategoryListSelected(Category category,
					int position) {
				// 処理なし
			}

			@Override
			public void onStampThumbnailListSelected(StampThumbnail stamp, int position) {
				if (mOnNewArrivalsListSelectedListener != null) {
					mOnNewArrivalsListSelectedListener.onNewArrivalsListSelected(stamp, position);
				}
			}

			@Override
			public void onStampNewArrivalsGridDataLoaded(List<StampThumbnail> stampThumbnails) {
				// The data is only stored here, and the grid is built from it when
				// onStampListCreated next runs with the flag clear.
				stampGridThumbnails = stampThumbnails;
			}
		});

		// replace, not add: a list left in the container by an earlier view is removed.
		ft.replace(R.id.fl_newarrivals_fragment, stampListFragment);
		// commit only schedules the transaction, so the list fragment's views do not exist yet
		// when this method returns, and the header arrives later through onStampListCreated.
		ft.commit();
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The flag is cleared before super so that a view rebuilt for this fragment instance
		// builds its header again.
		isGridLoaded = false;
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * リストのヘッダーViewを作成します。
	 * @param inflater
	 * @return ヘッダーView
	 */
	public View setHeaderView(LayoutInflater inflater) {
		View v = inflater.inflate(R.layout.newarrivals_header, null);
		v.setBackgroundResource(R.drawable.bg_body_repeat);
		
		ll_grid_parent_new = (LinearLayout) v.findViewById(R.id.ll_grid_parent_new);
		tv_newarrivals = (TextView) v.findViewById(R.id.tv_newarrivals_date);
		// 日付を設定(前日の日付を表示する)
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DATE);
		// Calendar.MONTH counts from 0, hence the + 1, and because + evaluates left to right the
		// two ints are summed before the slash is joined; stepping back one day from the first of
		// a month gives the previous month's last day.
		tv_newarrivals.setText(month + 1 + "/" + day);

		// ViewFlipperにアニメーションをつける
		setAnimationToViewFlipper(v);

		// フィーチャーを取得してFlipperにViewを追加
		getFeatureData(null);

		return v;
	}

	/**
	 * 最新入荷(Feature)のデータをサーバーから取得し、ViewFlipperに追加します。
	 * @param feature_stamps
	 * @return StampThumbnailのArrayList
	 */
	public List<StampThumbnail> getFeatureData(List<StampThumbnail> feature_stamps) {
		// Pages are fetched from 0 upward until the server returns an empty string, or nothing at
		// all (null on a network error); there is no page cap.
		int page = 0;
		while (true) {
			// The locale is read from the shared UserData instance for each page, so every page is
			// requested for the current locale.
			String result = JSONParser.getData("features?page=" + page + "&locale_id=" + UserData.getInstance().getLocale());
			// Compares contents, so any empty string ends the loop.
			if (result == null || result.equals("")) {
				break;
			} else {
				// The first non-empty page's parsed list becomes the result and later pages are
				// appended to it; a list passed in by the caller is appended to instead, then
				// reversed in place.
				if (feature_stamps == null) {
					feature_stamps = JSONParser.parseSpecialAll(result);
				} else {
					feature_stamps.addAll(JSONParser.parseSpecialAll(result));
				}
			}
			page++;
		}
		// When no page returned data and no list was passed in, null is returned and the flipper
		// gets no children.
		if (feature_stamps != null) {
			int featureCount = feature_stamps.size();

			// 逆順にする
			Collections.reverse(feature_stamps);

			// クリック時に参照するのでフィールドに保持
			this.stampViewFlipperThumbnails = feature_stamps;

			// 生成したフィーチャー情報を元にフリッパーに順番にセット
			for (int i = 0; i < featureCount; i++) {
				// Because the list was reversed, pages yielding A, B and then C give the order C,
				// B, A, so C is the flipper's first child and tapping it reports C with position
				// 0.
				final int count = i;
				ImageView iv_feature = new ImageView(activity);
				iv_feature.setTag(i);
				iv_feature.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						mOnNewArrivalsListSelectedListener.onNewArrivalsViewFlipperSelected(
								stampViewFlipperThumbnails.get(count),
										count);
					}

				});

				String thumbnail_url = this.stampViewFlipperThumbnails.get(
						count).getThumbnailUrl();
				ImageDownloadTask task = new ImageDownloadTask(iv_feature, new ImageDownloadTask.MyImageDownloadHelper(MainActivity.loadingIcon, MainActivity.noImageIcon));
	    		task.execute(thumbnail_url);

				// viewFlipper must already be assigned, which setHeaderView ensures by calling
				// setAnimationToViewFlipper before this method.
				viewFlipper.addView(iv_feature);
			}
			return feature_stamps;
		} else {
			return feature_stamps;
		}
	}

	/**
	 * ヘッダーViewにあるViewFlipperにアニメーションを設定します。setHeaderView()の中で利用
	 * @param v
	 */
	public void setAnimationToViewFlipper(View v) {
		// All four animations are loaded once here, and the arrow handlers below only swap which
		// pair the flipper uses.
		viewFlipper = (ViewFlipper) v.findViewById(R.id.flipper);
		inFromRightAnimation = AnimationUtils.loadAnimation(activity, R.anim.right_in);
		inFromLeftAnimation = AnimationUtils.loadAnimation(activity, R.anim.left_in);
		outToRightAnimation = AnimationUtils.loadAnimation(activity, R.anim.right_out);
		outToLeftAnimation = AnimationUtils.loadAnimation(activity, R.anim.left_out);

		// 左右ボタン(ImageButton)にリスナーを設置
		ib_arrow_left = (ImageButton) v.findViewById(R.id.ib_arrow_left);
		ib_arrow_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewFlipper.setInAnimation(inFromLeftAnimation);
				viewFlipper.setOutAnimation(outToRightAnimation);
				viewFlipper.showPrevious();
			}
		});
		ib_arrow_right = (ImageButton) v.findViewById(R.id.ib_arrow_right);
		ib_arrow_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewFlipper.setInAnimation(inFromRightAnimation);
				viewFlipper.setOutAnimation(outToLeftAnimation);
				viewFlipper.showNext();
			}
		});

		// AnimationをViewFlipperに設置
		viewFlipper.setInAnimation(inFromRightAnimation);
		// The default pair matches the right arrow, because automatic flipping moves forward the
		// way showNext does.
		viewFlipper.setOutAnimation(outToLeftAnimation);
		// With auto start the flipper advances every 5000 ms while attached, and each automatic
		// step uses whichever animation pair was set last, including a pair left by a tap on the
		// left arrow.
		viewFlipper.setAutoStart(true);
		viewFlipper.setFlipInterval(5000);
	}
	
	/**
	 * ViewFlipper左アニメーションを実行します。
	 */
	public void changeViewFlipperLeftToRight() {
		// This repeats the left arrow handler's steps for callers outside the header, so any
		// change to one belongs in the other as well.
		viewFlipper.setInAnimation(inFromLeftAnimation);
		viewFlipper.setOutAnimation(outToRightAnimation);
		viewFlipper.showPrevious();
	}
	
	/**
	 * ViewFlipper右アニメーションを実行します。
	 */
	public void changeViewFlipperRightToLeft() {
		// This mirrors the right arrow's handler and moves forward with showNext.
		viewFlipper.setInAnimation(inFromRightAnimation);
		viewFlipper.setOutAnimation(outToLeftAnimation);
		viewFlipper.showNext();
	}

	/**
	 * StampListFragmentを取得します。
	 * @return StampListFragment
	 */
	public StampListFragment getStampListFragment() {
		// The value is null until onCreateView runs, and each onCreateView replaces it with a new
		// instance.
		return stampListFragment;
	}
}
