/*
 * Runs the MyBox screen, which shows the user's stickers in a StampGridFragment placed in
 * fl_mybox_fragment. Two image buttons switch that grid between the whole MyBox list and the
 * favorite list. Tapping a sticker opens a translucent dialog whose buttons hand the Stamp to the
 * host activity through the listener interfaces declared here. The star and X marks flip the
 * favorite or deleted flag in three places: the UserData lists, user_stamp_table in stamp.db, and
 * the id lists kept here. Deleting also removes the sticker PNG from external storage, through
 * MediaStore when the file is indexed there. The static MainActivity.STATE is set by whichever tab
 * was opened last, and it decides which id list updateDeletedStatus edits.
 */
package jp.telnotro.stickershop.mainfragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import jp.telnotro.stickershop.MainActivity;
import jp.telnotro.stickershop.R;
import jp.telnotro.stickershop.commonfragment.StampGridFragment;
import jp.telnotro.stickershop.data.Stamp;
import jp.telnotro.stickershop.data.StampThumbnail;
import jp.telnotro.stickershop.data.UserData;
import jp.telnotro.stickershop.database.DBOpenHelper;
import jp.telnotro.stickershop.util.ViewConsts;

@SuppressLint("ShowToast")
public class MyBoxFragment extends Fragment {
	private final String TAG = MyBoxFragment.class.getSimpleName();
	private FragmentTransaction ft;
	private ImageButton btn_all;
	private ImageButton btn_fav;
	/**
	 * Keys passed to StampGridFragment.newInstance and load. updateFavoriteStatus compares its
	 * argument against these same literal strings, so a change to either value must be made there
	 * too.
	 */
	private static final String mybox = "MyboxList";
	private static final String favorite = "FavoriteList";
	/**
	 * Absolute path of the sticker image most recently loaded into the use dialog by
	 * setStampImage.
	 */
	private String stampPath;
	/**
	 * Folder under external storage named by the app_name string. Sticker files are found here as
	 * sticker_<id>.png, so id 42 maps to sticker_42.png. It is reassigned on every tab switch.
	 */
	private File dir;

	/**
	 * Opened from the "DeleteMode" preferences file. It is read at tap time with the keys
	 * Delete_Mode_Flag_Mybox or Delete_Mode_Flag_Favorite, so a change to either flag takes effect
	 * without rebuilding the grid.
	 */
	private SharedPreferences deleteMode_Or_Not_judgment_Flag_Preferences;

	private OnMyBoxStampSelectedListener mOnMyBoxStampSelectedListener;

	private OnMailAppClickedListener mOnMailAppClickedListener;

	private OnLOUNGEClickedListener mOnLOUNGEClickedListener;
	private OnLINEClickedListener mOnLINEClickedListener;
	private OnFacebookClickedListener mOnFacebookClickedListener;
	private OnTwitterClickedListener mOnTwitterClickedListener;
	private OnWeChatClickedListener mOnWeChatClickedListener;
	private OnKakaoClickedListener mOnKakaoClickedListener;

	private OnOtherAppClickedListener mOnOtherAppClickedListener;

	/**
	 * Each list holds sticker ids in the order of the UserData list it was built from.
	 * updateDeletedStatus finds a stamp's position here and removes by that index.
	 * favoriteStampIdList stays null until the favorite tab has been opened once.
	 */
	private ArrayList<Integer> myBoxStampIdList;
	private ArrayList<Integer> favoriteStampIdList;

	private Button send_Mail;
	private Button send_LOUNGE;
	private Button send_LINE;
	private Button send_Facebook;
	private Button send_Twitter;
	private Button send_WeChat;
	private Button send_Kakao;
	private Button send_OtherApp;
	private Button canncellation;
	/**
	 * Holds the share dialog shown most recently, replaced on each sticker tap. The send and
	 * cancel buttons dismiss whatever dialog this field holds at the moment they are clicked.
	 */
	private Dialog builderUseMenu = null;


	/**
	 * Implemented by the host activity. onMyBoxStampSelected is called from the favorite tab
	 * whenever a sticker there is tapped.
	 */
	public interface OnMyBoxStampSelectedListener {
		void onMyBoxHistoryStampSelected(StampThumbnail thumbnail, int position);

		void onMyBoxStampSelected(Stamp stamp);
	}
	public interface OnFacebookClickedListener {
		void OnFacebookClicked(Stamp stamp);
	}
	public interface OnTwitterClickedListener {
		void OnTwitterClicked(Stamp stamp);
	}

	/**
	 * onAttach later overwrites this with the attaching activity.
	 */
	public void setOnMyBoxStampSelectedListener(OnMyBoxStampSelectedListener listener) {
		mOnMyBoxStampSelectedListener = listener;
	}

	public interface OnMailAppClickedListener {
		void OnMailAppClicked(Stamp stamp);
	}

	public interface OnLOUNGEClickedListener {
		void OnLOUNGEClicked(Stamp stamp);
	}
	public interface OnLINEClickedListener {
		void OnLINEClicked(Stamp stamp);
	}
	public interface OnWeChatClickedListener {
		void OnWeChatClicked(Stamp stamp);
	}
	public interface OnKakaoClickedListener {
		void OnKakaoClicked(Stamp stamp);
	}
	public interface OnOtherAppClickedListener {
		void OnOtherAppClicked(Stamp stamp);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity must implement all nine interfaces, otherwise attaching throws
		// ClassCastException. After the check, every listener field refers to the same activity
		// object.
		if (!(activity instanceof OnMyBoxStampSelectedListener)
				|| !(activity instanceof OnMailAppClickedListener)
				|| !(activity instanceof OnOtherAppClickedListener)
				|| !(activity instanceof OnLOUNGEClickedListener)
				|| !(activity instanceof OnLINEClickedListener)
				|| !(activity instanceof OnFacebookClickedListener)
				|| !(activity instanceof OnTwitterClickedListener)
				|| !(activity instanceof OnWeChatClickedListener)
				|| !(activity instanceof OnKakaoClickedListener)) {
			throw new ClassCastException(
					"activity が OnMyBoxStampSelectedListenerもしくはOnMailAppClickedListenerもしくはOnOtherAppClickedListener を実装していません.");
		}
		mOnMyBoxStampSelectedListener = (OnMyBoxStampSelectedListener)activity;
		mOnMailAppClickedListener = (OnMailAppClickedListener)activity;
		mOnLOUNGEClickedListener = (OnLOUNGEClickedListener)activity;
		mOnLINEClickedListener = (OnLINEClickedListener)activity;
		mOnFacebookClickedListener = (OnFacebookClickedListener)activity;
		mOnTwitterClickedListener = (OnTwitterClickedListener)activity;
		mOnWeChatClickedListener = (OnWeChatClickedListener)activity;
		mOnKakaoClickedListener = (OnKakaoClickedListener) activity;
		mOnOtherAppClickedListener = (OnOtherAppClickedListener)activity;
	}

	@SuppressLint("ShowToast")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = null;

		// onSaveInstanceState always stores isInit as true, so on a restore the full layout and
		// grid are built again just as on a fresh creation.
		if(savedInstanceState == null || savedInstanceState.getBoolean("isInit")) {
			deleteMode_Or_Not_judgment_Flag_Preferences = getActivity().getSharedPreferences("DeleteMode", Activity.MODE_PRIVATE);
			v = inflater.inflate(R.layout.mybox, container, false);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// The view opens on the all tab, so STATE is set to match. updateDeletedStatus reads
			// this static to pick the id list that a deletion edits.
			MainActivity.STATE = ViewConsts.STATE_MYBOX_ALL;
			// mkdir creates only the last folder level, and its result is not checked.
			dir = new File(Environment.getExternalStorageDirectory(), getActivity().getResources().getString(R.string.app_name));
			if (!dir.exists()) {
				dir.mkdir();
			}

			final ArrayList<Stamp> myBoxStampList = UserData.getInstance().getMyBoxStampData()
					.getStickers();
			// Snapshot of the ids in the current MyBox order. The all-tab button rebuilds it each
			// time it is pressed.
			myBoxStampIdList = new ArrayList<Integer>();
			for (Stamp s : myBoxStampList) {
				myBoxStampIdList.add(s.getId());
			}

			final StampGridFragment myBoxGridFragment = StampGridFragment.newInstance(mybox);
			myBoxGridFragment.setOnStampGridSelectedListener(new StampGridFragment.OnStampGridSelectedListener() {

				@Override
				public void onStampGridSelected(final Stamp stamp) {
					// Outside delete mode the dialog layout is inflated, given the sticker image,
					// and wired to the send buttons before it is shown. Because initBuilderUseMenu
					// runs last, builderUseMenu already holds the new dialog before any button can
					// be clicked.
					if (deleteMode_Or_Not_judgment_Flag_Preferences.getBoolean("Delete_Mode_Flag_Mybox", false) == false) {
						View layout = initStampUseDialogLayout();
						setStampImage(layout, stamp);
						initSendButton(layout, stamp);
						initBuilderUseMenu(layout);
					}
				}

				@Override
				public void onStarClicked(int id) {
					// The all-tab grid is not reloaded after the toggle, unlike the favorite tab,
					// which reloads.
					updateFavoriteStatus(id, mybox);
				}

				@Override
				public void onXmarkClicked(int id, Stamp stamp) {
					// The deleted status changes before load, so the in-memory lists no longer
					// hold the stamp when the grid reloads. After that, the sticker file is
					// removed and the completion dialog appears. For id 42, the file removed is
					// dir/sticker_42.png.
					updateDeletedStatus(id);
					myBoxGridFragment.load(mybox);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					File stampf = new File(dir, "sticker_" + stamp.getId() + ".png");
					deleteSDcardFile(stampf);

					AlertDialog dialog = initAlertDialog();
					dialog.show();
				}

				@Override
				public void GarrarytestGridViewUpdate(int id) {
					// This one-argument variant only flips the deleted status. It does not reload
					// the grid and does not touch the file.
					updateDeletedStatus(id);
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void GarrarytestGridViewUpdate(int id, String path) {
					// Reports a file-deletion error and reloads the grid so that it shows the
					// current list.
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.DeleteSDCardFileError), Toast.LENGTH_SHORT).show();
					myBoxGridFragment.load(mybox);
				}
			});
			// replace swaps out whatever grid the container held. A local transaction is used
			// here, while the tab buttons use the ft field.
			ft.replace(R.id.fl_mybox_fragment, myBoxGridFragment);
			ft.commit();
			System.gc();

			// The buttons are wired after the grid is placed. initButtonAll leaves btn_all
			// disabled because the all tab is the one showing.
			initButtonAll(v);
			initButtonFavorite(v);
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * isInit is stored as true so that a recreated fragment runs setup in onCreateView again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isInit", true);
	}


	//'ALL'ボタンが押された時のFragment更新
	public void initButtonAll(View v) {
		btn_all = (ImageButton) v.findViewById(R.id.btn_all);

		btn_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// STATE switches to the all tab, and the enabled flags swap so that only the other
				// tab's button can be pressed.
				MainActivity.STATE = ViewConsts.STATE_MYBOX_ALL;
				btn_all.setEnabled(false);
				btn_fav.setEnabled(true);
				dir = new File(Environment.getExternalStorageDirectory(), getActivity().getResources().getString(R.string.app_name));
				if (!dir.exists()) {
					dir.mkdir();
				}
				// Re-reads UserData so that stickers added or removed since the last build show
				// up, and re-derives the id list in the same order.
				final ArrayList<Stamp> myBoxStampList = UserData.getInstance().getMyBoxStampData()
						.getStickers();
				myBoxStampIdList = new ArrayList<Integer>();
				for (Stamp s : myBoxStampList) {
					myBoxStampIdList.add(s.getId());
				}

				final StampGridFragment myBoxGridFragment = StampGridFragment.newInstance(mybox);

				myBoxGridFragment.setOnStampGridSelectedListener(new StampGridFragment.OnStampGridSelectedListener() {

					@Override
					public void onStampGridSelected(final Stamp stamp) {
						if (deleteMode_Or_Not_judgment_Flag_Preferences.getBoolean("Delete_Mode_Flag_Mybox", false) == false) {
							View layout = initStampUseDialogLayout();
							setStampImage(layout, stamp);
							initSendButton(layout, stamp);
							initBuilderUseMenu(layout);
						}
					}

					@Override
					public void onStarClicked(int id) {
						updateFavoriteStatus(id, mybox);
					}

					@Override
					public void onXmarkClicked(int id, Stamp stamp) {
						updateDeletedStatus(id);
						myBoxGridFragment.load(mybox);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						File stampf = new File(dir, "sticker_" + stamp.getId() + ".png");
						deleteSDcardFile(stampf);

						AlertDialog dialog = initAlertDialog();
						dialog.show();
					}

					@Override
					public void GarrarytestGridViewUpdate(int id) {
						updateDeletedStatus(id);
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void GarrarytestGridViewUpdate(int id, String path) {
						Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.DeleteSDCardFileError), Toast.LENGTH_SHORT).show();
						myBoxGridFragment.load(mybox);
					}
				});
				// A new transaction is needed on each click because a committed
				// FragmentTransaction cannot be reused.
				ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.fl_mybox_fragment, myBoxGridFragment);
				ft.commit();
				System.gc();
			}
		});
		btn_all.setEnabled(false);
	}

	//'お気に入り'ボタンが押された時のFragment更新
	@SuppressLint("ShowToast")
	public void initButtonFavorite(View v) {
		btn_fav = (ImageButton) v.findViewById(R.id.btn_fav);

		btn_fav.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v) {
				// STATE switches to the favorite tab, so later deletions edit favoriteStampIdList
				// by index.
				MainActivity.STATE = ViewConsts.STATE_MYBOX_FAV;
				btn_all.setEnabled(true);
				btn_fav.setEnabled(false);
				dir = new File(Environment.getExternalStorageDirectory(), getActivity().getResources().getString(R.string.app_name));
				if (!dir.exists()) {
					dir.mkdir();
				}
				ArrayList<Stamp> favoriteStampList = UserData.getInstance().getFavoriteStampData()
						.getStickers();
				favoriteStampIdList = new ArrayList<Integer>();
				for (Stamp s : favoriteStampList) {
					favoriteStampIdList.add(s.getId());
				}
				final StampGridFragment favoriteGridFragment = StampGridFragment.newInstance(favorite);
				favoriteGridFragment.setOnStampGridSelectedListener(new StampGridFragment.OnStampGridSelectedListener() {
					@SuppressLint("ShowToast")
					@Override
					public void onStampGridSelected(final Stamp stamp) {
						// The activity is notified before the delete-mode check, so this call also
						// happens in delete mode.
						mOnMyBoxStampSelectedListener.onMyBoxStampSelected(stamp);
						if (deleteMode_Or_Not_judgment_Flag_Preferences.getBoolean("Delete_Mode_Flag_Favorite", false) == false) {
							View layout = initStampUseDialogLayout();
							setStampImage(layout, stamp);
							initSendButton(layout, stamp);
							initBuilderUseMenu(layout);
						}
					}

					@Override
					public void onStarClicked(int id) {
						// After the toggle the favorite grid is reloaded, so a stamp that was just
						// unfavorited leaves the list.
						updateFavoriteStatus(id, favorite);
						favoriteGridFragment.load(favorite);
					}

					@Override
					public void onXmarkClicked(int id, Stamp stamp) {
						updateDeletedStatus(id);
						favoriteGridFragment.load(favorite);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						File stampf = new File(dir, "sticker_" + stamp.getId() + ".png");
						deleteSDcardFile(stampf);

						AlertDialog dialog = initAlertDialog();
						dialog.show();
					}

					@Override
					public void GarrarytestGridViewUpdate(int id) {
						updateDeletedStatus(id);
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void GarrarytestGridViewUpdate(int id, String path) {
						Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.DeleteSDCardFileError), Toast.LENGTH_SHORT).show();
						favoriteGridFragment.load(favorite);
					}
				});
				ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.fl_mybox_fragment, favoriteGridFragment);
				ft.commit();
				System.gc();
			}
		});
		// The favorite button starts enabled because the all tab is the one showing first.
		btn_fav.setEnabled(true);
	}

	private View initStampUseDialogLayout(){
		//Dialog_Layout とりに行ってる
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View layout = inflater.inflate(R.layout.stamp_use_dialog, (ViewGroup) getActivity().findViewById(R.id.use_daialog_buckground));
		((FrameLayout) layout.findViewById(R.id.use_daialog_buckground)).setBackgroundColor(Color.argb(170, 0, 0, 0));

		return layout;

	}

	/**
	 * Each send button passes the stamp to its matching activity listener and then dismisses the
	 * dialog. The cancel button only dismisses it.
	 */
	public void initSendButton(View layout,final Stamp stamp){
		//Dialogの送信ボタンがクリック
		send_Mail = (Button) layout.findViewById(R.id.Send_Mail);
		send_Mail.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v) {
				mOnMailAppClickedListener.OnMailAppClicked(stamp);
				builderUseMenu.dismiss();
			}
		});

		send_LOUNGE = (Button) layout.findViewById(R.id.Send_LOUNGE);
		send_LOUNGE.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOnLOUNGEClickedListener.OnLOUNGEClicked(stamp);
				builderUseMenu.dismiss();
			}
		});

		send_LINE = (Button) layout.findViewById(R.id.Send_LINE);
		send_LINE.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOnLINEClickedListener.OnLINEClicked(stamp);
				builderUseMenu.dismiss();
			}
		});

		send_Facebook = (Button) layout.findViewById(R.id.Send_Facebook);
		send_Facebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOnFacebookClickedListener.OnFacebookClicked(stamp);
				builderUseMenu.dismiss();
			}
		});

		send_Twitter = (Button) layout.findViewById(R.id.Send_Twitter);
		send_Twitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOnTwitterClickedListener.OnTwitterClicked(stamp);
				builderUseMenu.dismiss();
			}
		});
		send_WeChat = (Button) layout.findViewById(R.id.Send_WeChat);
		send_WeChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOnWeChatClickedListener.OnWeChatClicked(stamp);
				builderUseMenu.dismiss();
			}
		});

		send_Kakao = (Button)layout.findViewById(R.id.Send_Kakao);
		send_Kakao.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mOnKakaoClickedListener.OnKakaoClicked(stamp);
				builderUseMenu.dismiss();
			}
		});
		send_OtherApp = (Button) layout.findViewById(R.id.Send_OtherApp);
		send_OtherApp.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOnOtherAppClickedListener.OnOtherAppClicked(stamp);
				builderUseMenu.dismiss();
			}
		});
		canncellation = (Button) layout.findViewById(R.id.cancellation);
		canncellation.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				builderUseMenu.dismiss();
			}
		});
	}

	public void setStampImage(View layout,Stamp stamp){
		ImageView stampImg = (ImageView) layout.findViewById(R.id.stampView);

		File stampf = new File(dir, "sticker_" + stamp.getId() + ".png");
		stampPath = stampf.getAbsolutePath();
		Bitmap bitmap = BitmapFactory.decodeFile(stampPath);
		// decodeFile returns null when the file is missing or cannot be decoded. In that case the
		// shared noImageIcon placeholder is shown.
		if(bitmap != null){
			stampImg.setImageBitmap(bitmap);
		} else {
			stampImg.setImageDrawable(MainActivity.noImageIcon);
		}
	}

	public void initBuilderUseMenu(View layout){
		// A new full-screen translucent dialog is built on each call, with no title bar, using the
		// inflated layout as its content.
		builderUseMenu = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		builderUseMenu.setContentView(layout);
		builderUseMenu.show();
	}

	public AlertDialog initAlertDialog() {
		//AlertDialogcreate
		Activity a = getActivity();
		Resources res = a.getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(res.getString(R.string.mybox_delete));
		builder.setMessage(res.getString(R.string.mybox_delete_completion));
		builder.setCancelable(true);
		// The OK handler is empty because AlertDialog dismisses itself after a button click.
		// setCancelable(true) also lets the back key close it.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		return (builder.create());

	}

	/**
	 * Flips the favorite flag of one stamp. The mybox parameter hides the field of the same name
	 * and chooses a branch. Both branches look the Stamp up in the MyBox sticker list, and the
	 * last one with a matching id wins.
	 */
	public void updateFavoriteStatus(int stamp_id, String mybox) {
		Stamp s=null;
		ArrayList<Stamp> stampList = UserData.getInstance().getMyBoxStampData().getStickers();
		if ( mybox.equals("MyboxList") ) {
			for ( int i=0; i < myBoxStampIdList.size(); i++ ) {
				if ( myBoxStampIdList.get(i) == stamp_id) {
				}
			}
			for (Stamp ms : stampList) {
				if (ms.getId() == stamp_id){
					s = ms;
				}
			}
		}
		else if ( mybox.equals("FavoriteList"))
		{
			for ( int i=0; i < favoriteStampIdList.size(); i++ ) {
				if ( favoriteStampIdList.get(i) == stamp_id ) {
				}
			}
			for (Stamp ms : stampList) {
				if (ms.getId() == stamp_id){
					s = ms;
				}
			}
		}
		// id and isLiked stay 0 when no stamp matched.
		int id = 0;
		int isLiked = 0;
		if(s != null){
			id = s.getId();
			if(s.getIsFavorite() == true){
				isLiked = 1;
			}
			else{
				isLiked = 0;
			}
		}

		int flag_Compression = 0;

		DBOpenHelper helper = new DBOpenHelper(getActivity().getApplicationContext(), "stamp.db", null, 1);
		SQLiteDatabase db = null;

		try {
			db = helper.getWritableDatabase();

			// A stamp that is currently a favorite is cleared to 0 and removed from the favorite
			// data and from favoriteStampIdList. Otherwise it is set to 1 and added. For stamp 7
			// already a favorite, the row is updated with is_favorite = 0 WHERE stamp_id = 7.
			if (isLiked != 0) {
				flag_Compression = 0;
				s.setIsFavorite(String.valueOf(flag_Compression));
				UserData.getInstance().removeFavoriteStampData(s);
				// お気に入り画面を一度も開いていなければリストはまだ無い
				if (favoriteStampIdList != null) {
					for (int i = 0; i < favoriteStampIdList.size(); i++ ) {
						if (favoriteStampIdList.get(i) == stamp_id) {
							//このスタンプIDの要素を削除処理(リスト内の※※番目の要素を削除, というイメージ)
							favoriteStampIdList.remove(i);
						}
					}
				}
				Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.mybox_release_fav),Toast.LENGTH_SHORT).show();
			}
			else {
				flag_Compression = 1;
				s.setIsFavorite(String.valueOf(flag_Compression));
				// Only UserData gains the stamp here. favoriteStampIdList is rebuilt from UserData
				// the next time the favorite tab is opened.
				UserData.getInstance().addFavoriteStampData(s);
				Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.mybox_register_fav),Toast.LENGTH_SHORT).show();
			}
			// Both values placed in the statement are ints, so the SQL text holds only digits in
			// those positions.
			String query = "UPDATE user_stamp_table SET is_favorite = " + flag_Compression + " WHERE stamp_id = " + id + ";";
			db.execSQL(query);
			db.close();
		}catch (Exception e) {
			Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.mybox_release_fav),Toast.LENGTH_SHORT).show();
		}finally {
			if (db.isOpen()) {
				db.close();
			}
		}
	}

	public void updateDeletedStatus(int stamp_id){
		// delete_index keeps the last position whose id matches, and stays 0 when none does. With
		// myBoxStampIdList [5, 8, 12] and id 8 it becomes 1, and after the removal the list is [5,
		// 12].
		int delete_index = 0;

		if ( MainActivity.STATE == ViewConsts.STATE_MYBOX_ALL ) {			//MyBox 画面
			for ( int i=0; i < myBoxStampIdList.size(); i++ ) {
				if (myBoxStampIdList.get(i) == stamp_id) {
					delete_index = i;
				}
			}
		}
		else if ( MainActivity.STATE == ViewConsts.STATE_MYBOX_FAV )			//Favorite 画面
		{
			for ( int i=0; i < favoriteStampIdList.size(); i++ ) {
				if ( favoriteStampIdList.get(i) == stamp_id ) {
					delete_index = i;
				}
			}
		}
		else
		{
			// Any other STATE value falls back to the MyBox list.
			for ( int i=0; i < myBoxStampIdList.size(); i++ ) {
				if (myBoxStampIdList.get(i) == stamp_id) {
					delete_index = i;
				}
			}
		}

		ArrayList<Stamp> stampList = UserData.getInstance().getMyBoxStampData().getStickers();
		Stamp s=null;
		for(Stamp ms: stampList) {
			if(ms.getId()==stamp_id){
				s = ms;
			}
		}
		int id = 0;
		boolean isDeleted = false;
		if(s != null){
			id = s.getId();
			if(s.getIsDeleted() == true){
				isDeleted = true;
			}
			else{
				isDeleted = false;
			}
		}

		int flag_Deleted = 0;

		DBOpenHelper helper = new DBOpenHelper(getActivity().getApplicationContext(), "stamp.db", null, 1);
		SQLiteDatabase db = null;

		try {
			db = helper.getWritableDatabase();

			// A live stamp is marked 1 and removed from both the MyBox and favorite data. Only the
			// id list of the current tab is trimmed. On the all tab, favoriteStampIdList is left
			// as it was until the favorite tab rebuilds it.
			if(isDeleted == false){
				flag_Deleted = 1;
				s.setIsDeleted(String.valueOf(flag_Deleted));
				UserData.getInstance().removeMyBoxStampData(s);			//マイボックスデータから削除
				UserData.getInstance().removeFavoriteStampData(s);		//Favoriteに入っていれば同時に削除
				if (MainActivity.STATE == ViewConsts.STATE_MYBOX_ALL) {
					myBoxStampIdList.remove(delete_index);
				} else if (MainActivity.STATE == ViewConsts.STATE_MYBOX_FAV) {
					favoriteStampIdList.remove(delete_index);
				}
			}else {
				// flag_Deleted is still 0 here, so a stamp already marked deleted is written back
				// as not deleted.
				s.setIsDeleted(String.valueOf(flag_Deleted));
			}
			String query = "UPDATE user_stamp_table SET is_deleted = " + flag_Deleted + " WHERE stamp_id = " + id + ";";
			db.execSQL(query);
			db.close();
		}catch (Exception e) {
		}finally {
			if (db.isOpen()) {
				db.close();
			}
		}
	}


	//SDCardからファイルを削除
	private void deleteSDcardFile(File file) {
		// There are three outcomes: the file is deleted, deleteGarraty throws and a "not exist"
		// toast is shown, or the file is absent and a "not found" toast is shown.
		if (file.exists()) {
			try {
				deleteGarraty(file);
			} catch (Exception e) {
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.NotExsistFileInSDCard), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		} else {
			Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.NotFoundFileInSDCard), Toast.LENGTH_SHORT).show();
		}
	}

	//SDカードからファイルを削除 MediaStoreにあるデータを消すことにより削除
	private void deleteGarraty(File path) throws Exception {
		try {
			ContentResolver contentResolver = getActivity().getContentResolver();
			Cursor cursor = null;
			try {
				String filename = path.getPath();
				// Searches MediaStore images for a row whose DATA column equals this exact path
				// string, returning only its _ID.
				cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + " = ?", new String[]{filename}, null);
				// With no matching MediaStore row the file is deleted directly before the finally
				// block shows the success Toast.
				if (cursor.getCount() == 0) {
					path.delete();
					return;
				}
				cursor.moveToFirst();
				// Builds the image's content URI by appending the row's _ID. When delete reports
				// zero rows the method just finishes, because the file is deleted directly only in
				// the no-row case above.
				Uri uri = ContentUris.appendId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon(), cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID))).build();
				if (contentResolver.delete(uri, null, null) > 0) return;

			} finally {
				// This Toast runs on every exit path, whether the row or the file itself was deleted.
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.DeleteSDCardFile), Toast.LENGTH_SHORT).show();
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			// Rethrows so that deleteSDcardFile can show its error toast.
			throw e;
		}
	}


}
