/*
 * Shows one stamp grid, the My Box list or the Favorite list, picked by a string that newInstance
 * stores in the fragment arguments. Every onStart calls load. load reads the list from UserData
 * inside a DownloadTask and drops each stamp whose sticker_<id>.png file is missing from the
 * app-named folder on external storage. It reports each dropped id to the registered
 * OnStampGridSelectedListener and binds the remaining stamps to a new GridViewItemAdapter. Cell,
 * star and x-mark clicks are passed on to the same listener. A delete-mode flag kept in the
 * DeleteMode SharedPreferences is flipped by the delete button, and onPause and onDestroyView
 * clear it.
 */
package jp.telnotro.stickershop.commonfragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import jp.telnotro.stickershop.MainActivity;
import jp.telnotro.stickershop.R;
import jp.telnotro.stickershop.data.Stamp;
import jp.telnotro.stickershop.data.UserData;
import jp.telnotro.stickershop.scrollutils.DownloadTask;
import jp.telnotro.stickershop.scrollutils.GridViewItemAdapter;
import jp.telnotro.stickershop.scrollutils.HasImage;
import jp.telnotro.stickershop.tapjoy.TapjoyUserDateControl;
import jp.telnotro.stickershop.util.ViewConsts;

public class StampGridFragment extends Fragment{
	private final String TAG = StampGridFragment.class.getSimpleName();
	private GridView mGridView;
	/**
	 * Rebuilt in place on each load and passed to the adapter. Grid positions and adapter
	 * positions index into it.
	 */
	private List<Stamp> itemList = new ArrayList<Stamp>();
	private Activity mActivity;
	/**
	 * The list kind this grid loads, read from the arguments set by newInstance.
	 */
	private String separeteListBox = null;
	private Button mDeleteButton;
	private TextView mDeleteButtonTextView;
	/**
	 * Set in onCreateView before load has given the grid any adapter.
	 */
	public int LAST_GRIDVIEW_ELMENT;
	
	// 「削除」ボタンを押したときのsharedpreference関連
	private SharedPreferences deleteModeOrNotJudgmentFlagPreferences;
	/**
	 * One editor is kept for the fragment's life. commit writes synchronously, so a new flag is
	 * stored before the load that follows it starts.
	 */
	private SharedPreferences.Editor deleteModeOrNotJudgmentEditor;
	
	/**
	 * load treats a stamp as present only if sticker_<id>.png exists in this folder.
	 */
	private File dir;
	/**
	 * Refreshed from UserData in onCreateView and again after every load. The footer text is their
	 * only use.
	 */
	private int myBoxCapacity;
	private int myBoxStampCount;
	private TextView mFooterTextView;
	// コンストラクタ
	public StampGridFragment() {
		// 空のコンストラクタにする必要があるとのこと
	}

	// コールバックリスナー
	private OnStampGridSelectedListener mOnStampGridSelectedListener;
	/**
	 * Set this before a load result arrives. The missing-file report and the adapter callbacks
	 * call the listener without a null check; only the cell click checks for null.
	 */
	public void setOnStampGridSelectedListener(OnStampGridSelectedListener l) {
		mOnStampGridSelectedListener = l;
	}
	
	/**
	 * Callbacks to the host. The one-argument GarrarytestGridViewUpdate reports a stamp id whose
	 * file was missing during load. The two-argument form passes on the adapter's report together
	 * with the string noImage.
	 */
	public interface OnStampGridSelectedListener {
		public void onStampGridSelected(Stamp stamp); // リスナーに登録したインスタンスを返す
		public void onStarClicked(int id);
		public void onXmarkClicked(int id,Stamp stamp);
		public void GarrarytestGridViewUpdate(int id,String Image);
		public void GarrarytestGridViewUpdate(int id);
	}

	/**
	 * The list kind is put into the fragment's arguments, so each grid keeps its own and it is
	 * restored when the system recreates the fragment on its own.
	 */
	public static StampGridFragment newInstance(String separateList) {
		StampGridFragment fragment = new StampGridFragment();
		Bundle bundle = new Bundle();
		bundle.putString("separateList", separateList);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Computed here rather than in a field initializer because getActivity() is null until the
		// fragment is attached.
		dir = new File(Environment.getExternalStorageDirectory(),getActivity().getResources().getString(R.string.app_name));
		// getArguments() returns null unless the fragment was made through newInstance, and then
		// this line throws.
		separeteListBox = getArguments().getString("separateList");
		
		// inflaterに対してresourceを指定
		View v = inflater.inflate(R.layout.stampgrid, container, false);

		mGridView = (GridView) v.findViewById(R.id.gridview);
		
		// また、"削除"ボタンを押したときの状態を取得するためのsharedpreferenceの設定
		mActivity=getActivity();
		// Every instance opens the same preferences file, so all grids share one stored value for
		// each flag key.
		deleteModeOrNotJudgmentFlagPreferences= mActivity.getSharedPreferences("DeleteMode", Context.MODE_PRIVATE);
		deleteModeOrNotJudgmentEditor=deleteModeOrNotJudgmentFlagPreferences.edit();
		
		// The scroll listener lives in a static field of MainActivity. The first grid to create a
		// view makes it, and every later grid reuses it.
		if (MainActivity.onScrollListener == null)
			MainActivity.onScrollListener = new HasImage.ListViewOnScrollListener();
		mGridView.setOnScrollListener(MainActivity.onScrollListener);
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes itemList, which holds only the stamps whose files were
				// found on the last load.
				if (mOnStampGridSelectedListener != null) {
					mOnStampGridSelectedListener.onStampGridSelected(itemList.get(position));
				}
			}
		});

		LAST_GRIDVIEW_ELMENT = mGridView.getCount();
		// Mybox、「削除」ボタンの設定
		mDeleteButtonTextView = (TextView)v.findViewById(R.id.mybox_delete_text);
		mDeleteButton = (Button)v.findViewById(R.id.mybox_delete);
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// If the flag is true, the press clears it and the button shows the delete text;
				// if false, it sets it and shows the cancel text. Either way the grid reloads. The
				// Mybox key is used whatever the list kind; only a FavoriteList grid hides the
				// button.
				boolean deleteModeOrNotJudgmentFlag = deleteModeOrNotJudgmentFlagPreferences.getBoolean("Delete_Mode_Flag_Mybox", false);
				if(deleteModeOrNotJudgmentFlag){
					deleteModeOrNotJudgmentEditor.putBoolean("Delete_Mode_Flag_Mybox",false);
	        		deleteModeOrNotJudgmentEditor.commit();
					load(separeteListBox);
					mDeleteButtonTextView.setText(R.string.mybox_delete);
				}else{
					deleteModeOrNotJudgmentEditor.putBoolean("Delete_Mode_Flag_Mybox",true);
					deleteModeOrNotJudgmentEditor.commit();
					load(separeteListBox);
					mDeleteButtonTextView.setText(R.string.mybox_cancel);
				}
			}
		});
		// A null list kind leaves the button visible. Only the exact string FavoriteList hides it.
		if(separeteListBox!=null)
			if(separeteListBox.equals("FavoriteList")){
				mDeleteButton.setVisibility(View.GONE);
				mDeleteButtonTextView.setVisibility(View.GONE);
			}
		// Counts come from My Box even on the Favorite grid. For example, 12 stamps and a capacity
		// of 50 give (12/50) between the two label strings.
		myBoxStampCount = UserData.getInstance().getMyBoxStampData().size();
		myBoxCapacity = UserData.getInstance().getCapacity();
		mFooterTextView = (TextView)v.findViewById(R.id.tv_footer);
		mFooterTextView.setText(  getActivity().getResources().getString(R.string.stamp_grid_current_capacity)+ "(" + myBoxStampCount + "/" + myBoxCapacity + ")"
				+getActivity().getResources().getString(R.string.stamp_grid_use_capacity));
		
		// プレミアム会員の場合or Tapjoyユーザー(広告なし)はキャパ表示のフッターは見えなくてよい
		if (UserData.getInstance().isMember() || TapjoyUserDateControl.getTapjoyDateisMenber(getActivity())) {
			// Here either membership or the Tapjoy check hides the footer. The refresh in
			// setResult checks only isMember.
			mFooterTextView.setVisibility(View.GONE);
        }
		return v;
	}


	/**
	 * Runs on every onStart and after each delete-button press. download only reads UserData;
	 * setResult builds a new adapter every time.
	 */
	public void load(final String separateList) {
		DownloadTask.DefaultDawnloadTask<Object, List<Stamp>> task = new DownloadTask.DefaultDawnloadTask<Object, List<Stamp>>(
				getActivity(), getActivity().getResources().getString(R.string.dialog_message_loading) ) {

			@Override
			public List<Stamp> download(Object... params) throws Exception {
				// TODO ローカルからの取得はすぐに終わると思われる
				
				Log.v(TAG,"MainActivity.STATE="+MainActivity.STATE);
				List<Stamp> results = null;
				// separateList must not be null because equals is called on it. Any other name
				// falls back to My Box.
				if (separateList.equals("MyboxList")) {
					results = UserData.getInstance().getMyBoxStampData().getStickers();
				} else if (separateList.equals("FavoriteList")) {
					results = UserData.getInstance().getFavoriteStampData().getStickers();
				} else {
					// TODO  本来ならエラー表示したい
					results = UserData.getInstance().getMyBoxStampData().getStickers();
				}
				return results;
			}

			@Override
			public void setResult(List<Stamp> results) {
				boolean delete_by_otherApp = false;
				// Cleared in place rather than replaced, so the same list object stays bound to
				// this fragment.
				if (itemList.size() != 0) {
					itemList.clear();
				}
				
				// For example, with stamps 3, 7 and 9 and no sticker_7.png, the listener gets
				// GarrarytestGridViewUpdate(7), itemList becomes [3, 9], and the flag starts
				// another load below.
				for(int i=0;i<results.size();i++){
					File stampf=new File(dir,"sticker_"+results.get(i).getId()+".png");
					if(!stampf.exists()){
						delete_by_otherApp = true;
						mOnStampGridSelectedListener.GarrarytestGridViewUpdate(results.get(i).getId());
					}else
						itemList.add(results.get(i));
				}
				
				GridViewItemAdapter gridViewItemAdapter = new GridViewItemAdapter(mActivity, itemList, separateList);
				gridViewItemAdapter.setGarrarytestGridViewUpdate(new GridViewItemAdapter.GarrarytestGridViewUpdateListener() {
					@Override
					public void GarrarytestGridViewUpdate(int id) {
						// Here id is a position in itemList. It is turned into the stamp's own id
						// before it reaches the host.
						mOnStampGridSelectedListener.GarrarytestGridViewUpdate(itemList.get(id).getId(),"noImage");
					}
				});
				gridViewItemAdapter.setOnStarClicked(new GridViewItemAdapter.OnStarClickedListener() {
					@Override
					public void onStarClicked(int Id) {
						// The stamp is found by id, not by position. An id not in itemList is
						// ignored, and if ids repeat the last match wins.
						Stamp deleteStamp = null;
						for (int i = 0; i < itemList.size(); i++) {
							if (itemList.get(i).getId() == Id) {
								deleteStamp = itemList.get(i);
							}
						}

						if (deleteStamp != null) {
							mOnStampGridSelectedListener.onStarClicked(deleteStamp.getId());
						}
					}
				});

				gridViewItemAdapter.setOnXmarkClicked(new GridViewItemAdapter.OnXmarkClickedListener() {
					@Override
					public void onXmarkClicked(int Id) {
						// Same lookup as the star handler, but the host also gets the matched
						// Stamp object.
						Stamp deleteStamp = null;
						for (int i = 0; i < itemList.size(); i++) {
							if (itemList.get(i).getId() == Id) {
								deleteStamp = itemList.get(i);
							}
						}

						if (deleteStamp != null) {
							mOnStampGridSelectedListener.onXmarkClicked(deleteStamp.getId(),deleteStamp);
						}
					}

				});
				mGridView.setAdapter(gridViewItemAdapter);
				myBoxStampCount = UserData.getInstance().getMyBoxStampData().size();
				myBoxCapacity = UserData.getInstance().getCapacity();
				try {
					// The footer is found again through the activity. If the fragment has been
					// detached, getActivity() returns null and the catch below absorbs the
					// exception.
					mFooterTextView = (TextView) getActivity().findViewById(R.id.tv_footer);
					mFooterTextView.setText( getActivity().getResources().getString(R.string.stamp_grid_current_capacity)+ "(" + myBoxStampCount + "/" + myBoxCapacity + ")" + getActivity().getResources().getString(R.string.stamp_grid_use_capacity));
					if (UserData.getInstance().isMember()) {
						mFooterTextView.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The reload runs again after missing files were reported. It stops once a pass
				// finds every file present, or once the grid has left its activity.
				if (delete_by_otherApp && getActivity() != null) {	// 他のアプリによって画像データが消された場合、再取得
					load(separateList);
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.stamp_image_delete_by_other_app),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		// execute can throw RejectedExecutionException when its executor turns the task down. The
		// message is then shown in a plain dialog.
		try{
			task.execute();
		}catch(RejectedExecutionException e){
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("Error");
			builder.setMessage(e.getMessage());
			builder.show();
		}
	}

	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Both keys are cleared, so delete mode never outlives this view.
		deleteModeOrNotJudgmentEditor.putBoolean("Delete_Mode_Flag_Mybox",false);
		deleteModeOrNotJudgmentEditor.putBoolean("Delete_Mode_Flag_Favorite",false);
    	deleteModeOrNotJudgmentEditor.commit();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Loads on every start, so a return to the grid picks up changes made elsewhere in
		// UserData.
		this.load(separeteListBox);
		
		// FavoriteまたはMy Box画面に遷移したら,"削除"→"戻る"と書かれたボタンは"削除"と書かれたボタンに変わる
		if (!deleteModeOrNotJudgmentFlagPreferences.getBoolean("Delete_Mode_Flag_Mybox", false)) {
			mDeleteButtonTextView.setText(R.string.mybox_delete);
		}
	}

	 @Override
    public void onPause() {
        super.onPause();
        // OnPause状態になると、"削除"→"戻る"と書かれたボタンは再度、"削除"と書かれたボタンに変わる
        deleteModeOrNotJudgmentEditor.putBoolean("Delete_Mode_Flag_Mybox",false);
        deleteModeOrNotJudgmentEditor.putBoolean("Delete_Mode_Flag_Favorite",false);
        deleteModeOrNotJudgmentEditor.commit();
    }
	 
	@Override
	public void onStop() {
		super.onStop();
		// Leaving the grid resets the static MainActivity.STATE to STATE_NEWARRIVALS, the value
		// that download logs.
		MainActivity.STATE=ViewConsts.STATE_NEWARRIVALS;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
