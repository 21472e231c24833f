/*
 * Shows the detail screen for one sticker, a pack or a feature, and saves its stickers to the
 * user's box. newInstance puts the chosen sticker's fields and a save mode into the arguments.
 * onCreateView reads them, picks the matching IStampSave strategy and builds the view. It then
 * fetches either one sticker through load or a pack or feature through loadSpecialPackDetail,
 * depending on MainActivity.STATE. The save button runs stampSave, which resets USER_STATE, lets
 * the strategy either request a download key and start a StampDownloadTask or record why the save
 * is refused, then calls showDialog. The fields stamp, stampBaraList, size, builder and res carry
 * data between these steps, and isDownloading blocks a second save while one runs.
 */
package jp.telnotro.stickershop.commonfragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import jp.telnotro.stickershop.MainActivity;
import jp.telnotro.stickershop.PremiumActivity;
import jp.telnotro.stickershop.R;
import jp.telnotro.stickershop.data.SpecialPackDetail;
import jp.telnotro.stickershop.data.Stamp;
import jp.telnotro.stickershop.data.StampThumbnail;
import jp.telnotro.stickershop.data.UserData;
import jp.telnotro.stickershop.inappbilling.BillingService;
import jp.telnotro.stickershop.scrollutils.DownloadTask;
import jp.telnotro.stickershop.scrollutils.ImageDownloadTask;
import jp.telnotro.stickershop.tapjoy.TapjoyDialog;
import jp.telnotro.stickershop.tapjoy.TapjoyUserDateControl;
import jp.telnotro.stickershop.util.JSONParser;
import jp.telnotro.stickershop.util.StampDownloadTask;
import jp.telnotro.stickershop.util.ViewConsts;

/**
 * Each instance serves the one sticker, pack or feature id in its arguments; stampSaveMode and the
 * view fields are set in onCreateView before any button can be tapped.
 */
@SuppressLint("ShowToast")
public class StampDownloadFragment extends Fragment {
	
	private static int separate_image = 0;
	private final String TAG = "StampDownloadFragment";
	
	private Button btn_stamp_download;
	private Button btn_stamp_download_;
	private Button btn_stamp_download__;
	private Button btn_stamp_download___;
	private Button btn_stamp_download____;
	private Button btn_stamp_download_____;
	private Button btn_stamp_download______;
	private Button btn_stamp_download_______;

	private TextView tv_stamp_pack;
	private TextView tv_stamp_pack_;
	private TextView tv_stamp_maker;
	private TextView tv_stamp_maker_;
	private TextView tv_stamp_title;
	private TextView tv_stamp_price;
	private TextView tv_stamp_price_;
	private TextView tv_stamp_description;
	private TextView tv_premium_description;
	
	private Button btn_stamp_menu;
	private Button btn_stamp_save;
	private Button btn_stamp_premium;
	
	private FrameLayout saveBtnLayout;
	private FrameLayout menuBtnLayout;
	
	/**
	 * Number of stickers in the loaded pack or feature. checkMyBoxCapacityOthers counts all of
	 * them against the box capacity, so it stays 0 until loadSpecialPackDetail gets a result.
	 */
	private int size = 0;
	private int page = 0;
	/**
	 * Save modes passed to newInstance as dl_state. onCreateView maps 0, 1 and 2 to StampSaveBara,
	 * StampSavePack and StampSaveFeature, and any other value leaves stampSaveMode null.
	 */
	public static final int DL_BARA = 0;
	public static final int DL_PACK = 1;
	public static final int DL_FEATURE = 2;
	private int DL_STATE = 0;
	/**
	 * Outcomes that a save attempt records for showDialog. STAMP_AVAILABLE makes it show nothing,
	 * each of the other three picks a refusal message, and only STAMP_IS_NOT_FREE adds a button to
	 * the premium screen.
	 */
	private final int STAMP_AVAILABLE = 0;
	private final int STAMP_ALREADY_EXIST = 1;
	private final int STAMP_BOX_IS_FULL = 2;
	private final int STAMP_IS_NOT_FREE = 3;
	private int USER_STATE = STAMP_AVAILABLE;
	
	private Activity activity;
	private LayoutInflater inflater;
	private Bundle bundle;
	private String stamp_id;
	private String stamp_title;
	private String stamp_thumbnailUrl;
	private String stamp_author;
	private boolean is_free;
	/**
	 * Single sticker filled by load, either parsed from the server or rebuilt from the arguments;
	 * StampSaveBara checks and downloads this object.
	 */
	private Stamp stamp;
	private SpecialPackDetail pack;
	private SpecialPackDetail special;
	private int position;
	private File dir;
	private ImageView iv_thumbnail;
	private ImageView download_dialog_image;
	private Button btn_feature_all;

	private LinearLayout ll_registry_premium;
	private LinearLayout ll_self_grid_parent;
	private LinearLayout ll_temp;
	/**
	 * Stickers of the loaded pack or feature. The grid is built from this list and the pack and
	 * feature strategies download it, so it stays null on a single-sticker screen.
	 */
	private List<Stamp> stampBaraList;
	private AlertDialog.Builder builder;
	private Button send_premiumUsepage;
	private Button canncellation;
	private Button tapjoy_OK;
	private Button send_tapjoy_daialog;
	private Button canncel_menu;
	private BillingService mBillingService;
	
	private Resources res;
	private boolean isDownloadSucceeded = false;
	/**
	 * Set when the save button is tapped and cleared once a result or refusal dialog is shown, so
	 * taps during a save are ignored.
	 */
	private boolean isDownloading = false;
	/**
	 * Picks the SD card message instead of the box message in the pack and feature result dialogs.
	 */
	private boolean isStampBackground = false;
	private Dialog builderTapjoyMenu = null;
		
	/**
	 * Mode handed to TapjoyDialog by the menu button, which only non-members see, and only for a
	 * paid sticker.
	 */
	private final int DIALOG_PREMIUM_OR_TAPJOY = 0;
	private final int DIALOG_EXPLAIN_TAPJOY = 1;
	
	/**
	 * Copies the thumbnail's fields into the arguments, which the fragment keeps across
	 * recreation. is_free is stored as 1 or 0 and read back by comparing with 1, and position
	 * later becomes the thumbnail view's tag.
	 */
	public static StampDownloadFragment newInstance(StampThumbnail stamp, int position, int dl_state) {
		StampDownloadFragment fragment = new StampDownloadFragment();
		Bundle bundle = new Bundle();
		bundle.putString("stamp_id", stamp.getId());
		bundle.putString("stamp_title", stamp.getTitle());
		bundle.putString("stamp_thumbnailUrl", stamp.getThumbnailUrl());
		bundle.putInt("stamp_isFree", stamp.getIsFree() ? 1 : 0);
		bundle.putString("stamp_author", stamp.getAuthor());
		bundle.putInt("stamp_dlState", dl_state);
		bundle.putInt("position", position);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 必要なフォルダの準備
		
		dir = new File(Environment.getExternalStorageDirectory(), getActivity().getResources().getString(R.string.app_name));
		if(! dir.exists()){
			dir.mkdir();
		}
		
		bundle = this.getArguments();

		stamp_id = bundle.getString("stamp_id");// どの画面で呼ばれても、stamp_idを入れるようにする
		stamp_title = bundle.getString("stamp_title");
		stamp_thumbnailUrl = bundle.getString("stamp_thumbnailUrl");
		is_free = (bundle.getInt("stamp_isFree") == 1) ? true : false;
		stamp_author = bundle.getString("stamp_author");
		position = bundle.getInt("position");
		
		// Callers must pass one of the DL_ constants, because stampSave calls the strategy without
		// a null check.
		switch (bundle.getInt("stamp_dlState")) {
		case DL_BARA:
			stampSaveMode = new StampSaveBara();
			break;
			
		case DL_PACK:
			stampSaveMode = new StampSavePack();
			break;
			
		case DL_FEATURE:
			stampSaveMode = new StampSaveFeature();
			break;
			
		default:
			break;
		}
		
		// activity and inflater are kept for later use: initView inflates with inflater, and the
		// loaders pass activity to their download tasks and new views.
		activity = getActivity();
		this.inflater = inflater;
		
		View v = initView(container);
		// The data source follows the global screen state, not dl_state. Pack and feature states
		// load pack detail by stamp_id, and every other state loads a single sticker.
		switch (MainActivity.STATE) {
		case ViewConsts.STATE_STAMP_DOWNLOAD_PACK:
			loadSpecialPackDetail(ViewConsts.STATE_STAMP_DOWNLOAD_PACK);
			break;
		case ViewConsts.STATE_STAMP_DOWNLOAD_FEATURE:
			loadSpecialPackDetail(ViewConsts.STATE_STAMP_DOWNLOAD_FEATURE);
			break;

		default:
			load();
			break;
		}
		
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mBillingService != null) {
			mBillingService.unbind();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	// View初期化
	public View initView (ViewGroup container) {

		// Inflates stamp_one, binds the text views and shows one of two buttons: the menu for a
		// non-member with a paid sticker and no Tapjoy membership, the save button for everyone
		// else.
		View v = inflater.inflate(R.layout.stamp_one, container, false);
		
		tv_stamp_pack = (TextView) v.findViewById(R.id.tv_stamp_pack);
		tv_stamp_pack_ = (TextView) v.findViewById(R.id.tv_stamp_pack_);
		tv_stamp_maker = (TextView) v.findViewById(R.id.tv_stamp_maker);
		tv_stamp_maker_ = (TextView) v.findViewById(R.id.tv_stamp_maker_);
		tv_stamp_title = (TextView) v.findViewById(R.id.tv_stamp_title);
		tv_stamp_price = (TextView) v.findViewById(R.id.tv_stamp_price);
		tv_stamp_price_ = (TextView) v.findViewById(R.id.tv_stamp_price_);
		tv_stamp_description = (TextView) v.findViewById(R.id.tv_stamp_description);
		// The grid container is only looked up for pack or feature screens, or when coming from a
		// category pack search. loadSpecialPackDetail adds rows to it, and onCreateView runs that
		// loader only in the pack and feature states, so the container is set whenever it is used.
		if (MainActivity.PRE_STATE == ViewConsts.STATE_SEARCH_CATEGORY_PACK
				|| MainActivity.STATE == ViewConsts.STATE_STAMP_DOWNLOAD_FEATURE
				|| MainActivity.STATE == ViewConsts.STATE_STAMP_DOWNLOAD_PACK) {
			ll_self_grid_parent = (LinearLayout) v.findViewById(R.id.ll_grid_parent_stamp);
		}
		
		iv_thumbnail = (ImageView) v.findViewById(R.id.stamp_one);
		// On feature screens the thumbnail is stretched to fill its parent in both directions.
		if ((MainActivity.STATE == ViewConsts.STATE_STAMP_DOWNLOAD_FEATURE)) {
			iv_thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		}

		iv_thumbnail.setTag(position);

		// The URL is rewritten before the first image fetch, so this fetch and the later one in
		// load's result both use the new value. replaceAll reads its first argument as a regex,
		// and that argument has no special characters.
		if (stamp_thumbnailUrl != null) {
			// 開発用ホストに置き換える
			stamp_thumbnailUrl = stamp_thumbnailUrl.replaceAll("dev_domain", "192.168.1.21:3000");
		}

		// Shows the thumbnail from the arguments at once; load fetches the same URL again after
		// the detail arrives.
		new ImageDownloadTask(iv_thumbnail, new ImageDownloadTask.MyImageDownloadHelper(MainActivity.loadingIcon, MainActivity.noImageIcon)).execute(stamp_thumbnailUrl);//画像読み込み

		//プレミアム登録画面へ
		btn_stamp_premium = (Button) v.findViewById(R.id.btn_stamp_premium);
		btn_stamp_premium.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),PremiumActivity.class);
				startActivity(intent);

			}
		});

		saveBtnLayout = (FrameLayout) v.findViewById(R.id.stamp_save);
		menuBtnLayout = (FrameLayout) v.findViewById(R.id.stamp_menu);
		btn_stamp_save = (Button) v.findViewById(R.id.btn_save);
		btn_stamp_menu = (Button) v.findViewById(R.id.btn_menu_dialog);
		// ユーザーがmemberか見ている
		UserData userIsMember = UserData.getInstance();
		// ユーザーがメンバー以外かつスタンプが無料じゃない時
		if (!userIsMember.isMember() && !is_free && !TapjoyUserDateControl.getTapjoyDateisMenber(getActivity().getApplicationContext())) {
			menuBtnLayout.setVisibility(View.VISIBLE);
			btn_stamp_menu.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TapjoyDialog tapjoyDialog = new TapjoyDialog(getActivity());
					tapjoyDialog.initBuilderUseMenu(tapjoyDialog.initStampTapjoyDialogLayout(),DIALOG_PREMIUM_OR_TAPJOY);
		            
		             
				}
			});
		} else {
			// ユーザーがメンバーか、無料スタンプなら保存ボタンが見える。
		saveBtnLayout.setVisibility(View.VISIBLE);
		btn_stamp_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// スタンプ保存処理
				if (!isDownloading) {
					// The flag is set before stampSave, so a second tap during a slow save does
					// nothing until a dialog path clears it.
					isDownloading = true;
					stampSave();
				}
			}
		});
		}

		return v;
	}
	
	// スタンプデータをDLして
	// DL後にTextViewのtextを変える
	public void load() {
		// Fetches one sticker's detail by stamp_id and the user's locale in download, then fills
		// the text views in setResult. execute is guarded because the executor can refuse the
		// task; in that case an error dialog shows the exception message.
		DownloadTask<Integer, Stamp> task = new DownloadTask.DefaultDawnloadTask<Integer, Stamp>(activity, getResources().getString(R.string.dialog_message_loading)) {
			@Override
			public Stamp download(Integer... params) throws Exception {

				// スタンプ一枚のデータ取得
				String jsonString = JSONParser.getData("stickers/" + stamp_id + "?locale_id=" + UserData.getInstance().getLocale());
				if (jsonString != null) {
					stamp = JSONParser.parseStickerDetail(jsonString);
				}
				// With no response or a null parse result, a Stamp is rebuilt from the arguments,
				// so setResult never gets null. In both branches the id is overwritten with
				// stamp_id.
				if (stamp != null) {//DLに成功した場合
					stamp.setId(String.valueOf(stamp_id));
					return stamp;
				} else {
					stamp = new Stamp();
					stamp.setId(String.valueOf(stamp_id));
					// The fallback's price text follows is_free from the arguments.
					stamp.setPrice(is_free ? getActivity().getResources().getString(R.string.stamp_free) : getActivity().getResources().getString(R.string.stamp_pay));
					stamp.setTitle(stamp_title);
					stamp.setThumbnailUrl(stamp_thumbnailUrl);
					stamp.setAuthor(stamp_author);
					return stamp;
				}
			}
			
			@Override
			public void setResult(Stamp stamp) {
				tv_stamp_pack.setText(stamp.getPackName());
				tv_stamp_maker.setText(stamp.getAuthor());
				tv_stamp_title.setText(stamp.getTitle());
				tv_stamp_description.setVisibility(View.GONE);
				// ユーザーがメンバーか見ている
				UserData userIsMember = UserData.getInstance();
				// ユーザーがメンバー以外の時
				if (!userIsMember.isMember()) {
					if (stamp.getIsFree()) {
						tv_stamp_price.setText(getActivity().getResources().getString(R.string.stamp_free));
						tv_stamp_price.setTextColor(0xff6666ff);
					} else {
						tv_stamp_price.setText(getActivity().getResources().getString(R.string.stamp_pay));
						tv_stamp_price.setTextColor(0xffcc0033);
					}
				} else {
					tv_stamp_price_.setText("");
					tv_stamp_price.setText("");
				}

				new ImageDownloadTask(iv_thumbnail, new ImageDownloadTask.MyImageDownloadHelper(MainActivity.loadingIcon, MainActivity.noImageIcon)).execute(stamp_thumbnailUrl);//画像読み込み
				
			}
		};

		try {
			task.execute(0);
		} catch (RejectedExecutionException e) {
			new AlertDialog.Builder(activity).setTitle("Error").setMessage(e.getMessage()).show();
		}
	}
	
	// SPEC PACK SELECT と　SPECIAL FEATUREから呼び出される。
	public void loadSpecialPackDetail(final int state) {
		
		// Fetches a pack or feature by stamp_id, chosen by state. It fills the header and builds a
		// tappable grid of the stickers; a null result shows placeholder labels instead.
		DownloadTask<Integer, SpecialPackDetail> task = new DownloadTask.DefaultDawnloadTask<Integer, SpecialPackDetail>(activity, getResources().getString(R.string.dialog_message_loading)) {
			@Override
			public SpecialPackDetail download(Integer... params) throws Exception {
				
				String jsonString = "";
				switch (state) {
				case ViewConsts.STATE_STAMP_DOWNLOAD_PACK:
					jsonString = JSONParser.getData("packs/" + stamp_id + "?locale_id=" + UserData.getInstance().getLocale());
					break;
				case ViewConsts.STATE_STAMP_DOWNLOAD_FEATURE:
					jsonString = JSONParser.getData("features/" + stamp_id + "?locale_id=" + UserData.getInstance().getLocale());
					break;

				default:
					break;
				}
				
				if (jsonString != null) {
				    pack = JSONParser.parseSpecialPackDetail(jsonString);
				}
				// The result also stays in the pack field, so a null response leaves pack at
				// whatever value it held before.
				return pack;
			}

			@Override
			public void setResult(SpecialPackDetail pack) {
				if (pack != null) {
					tv_stamp_pack.setVisibility(View.GONE);
					tv_stamp_pack_.setVisibility(View.GONE);
					tv_stamp_maker.setVisibility(View.GONE);
					tv_stamp_maker_.setVisibility(View.GONE);
					tv_stamp_title.setText(pack.getTitle());
					MovementMethod movementmethod = LinkMovementMethod.getInstance();
					tv_stamp_description.setMovementMethod(movementmethod);
					String html = pack.getDescription();
					// The description is parsed as HTML, and with LinkMovementMethod set above,
					// its links can be tapped.
					CharSequence cs = Html.fromHtml(html);
					tv_stamp_description.setText(cs);
					// ユーザーがメンバーか見ている
					UserData userIsMember = UserData.getInstance();
					// ユーザーがメンバー以外の時
					if (!userIsMember.isMember()) {
						if (pack.getIsFree()) {
							tv_stamp_price.setText(getActivity().getResources().getString(R.string.stamp_free));
							tv_stamp_price.setTextColor(0xff6666ff);
						} else {
							tv_stamp_price.setText(getActivity().getResources().getString(R.string.stamp_pay));
							tv_stamp_price.setTextColor(0xffcc0033);
						}
					} else {
						tv_stamp_price.setText("");
					}
					
					new ImageDownloadTask(iv_thumbnail, new ImageDownloadTask.MyImageDownloadHelper(MainActivity.loadingIcon, MainActivity.noImageIcon)).execute(pack.getThumbnailUrl());//画像読み込み
					// The pack and feature save strategies read stampBaraList and size, which are
					// set here. A save before this point sees size 0 and a null list, and
					// downloadExecute then only clears isDownloading.
					stampBaraList = pack.getStickers();

					size = stampBaraList.size();

					// Stickers are laid out four to a row. A new horizontal row starts at each
					// index divisible by 4, and a row is attached once it holds four views or at
					// the last sticker. For 6 stickers, indices 0 to 3 form the first row,
					// attached at i = 3, and indices 4 and 5 form the second, attached at i = 5.
					for(int i = 0; i < stampBaraList.size(); i++){

						if (i % 4 == 0) {
							ll_temp = new LinearLayout(activity);
							LinearLayout.LayoutParams ll_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							ll_temp.setLayoutParams(ll_params);
							ll_temp.setOrientation(LinearLayout.HORIZONTAL);
						}

						final Stamp s = stampBaraList.get(i);

						ImageView imageView = new ImageView(activity);
						// Width 0 with weight 1 shares each row equally among its views, so a
						// short last row gives each sticker a wider cell; the height is a fixed
						// 150 pixels.
						LinearLayout.LayoutParams iv_params = new LinearLayout.LayoutParams(0, 150, 1f);
						imageView.setLayoutParams(iv_params);

						// The index i is read back on tap and passed as the new fragment's
						// position argument.
						imageView.setTag(i);
						imageView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Records that the single-sticker screen was opened from a pack.
								if (MainActivity.STATE == ViewConsts.STATE_STAMP_DOWNLOAD_PACK) {
									MainActivity.isPackFromBara = true;
								}
								StampThumbnail st = new StampThumbnail();
								st.setId(String.valueOf(s.getId())); 
								st.setTitle(s.getTitle());
								st.setIsFree(s.getIsFree());
								st.setThumbnailUrl(s.getThumbnailUrl());
								st.setDescription(s.getDescription());
								st.setAuthor(s.getAuthor());
								// Case 11 has no break and falls into default; both 11 and 12 end
								// with STATE set to 13 before the single-sticker fragment is
								// opened. From a feature, PRE_STATE 12 lets the back key return
								// to it.
								switch (MainActivity.STATE) {
								case ViewConsts.STATE_STAMP_DOWNLOAD_FEATURE:
									MainActivity.PRE_STATE = ViewConsts.STATE_STAMP_DOWNLOAD_FEATURE;
									MainActivity.STATE = ViewConsts.STATE_STAMP_DOWNLOAD_BARA;
									break;
								case ViewConsts.STATE_STAMP_DOWNLOAD_PACK:
									MainActivity.STATE = ViewConsts.STATE_STAMP_DOWNLOAD_BARA;
								default:
									break;
								}
								// With DL_BARA, a sticker tapped inside a pack or feature is
								// always saved one by one.
								StampDownloadFragment fragment = StampDownloadFragment.newInstance(st, (Integer)v.getTag(), DL_BARA);//メインの指定したレイアウトに表示)
								// The new fragment is added on top of this one rather than
								// replacing it, and the transaction goes on the back stack, so
								// back returns to this pack or feature with its grid built.
								FragmentTransaction ft_ = getFragmentManager().beginTransaction();//スタンプDLしたスタンプで表示する
								ft_.add(R.id.fl_fragment,fragment);
								ft_.addToBackStack("PackToBaraDownload");
								ft_.commit();
							}
						});
						new ImageDownloadTask(imageView, new ImageDownloadTask.MyImageDownloadHelper(MainActivity.loadingIcon, MainActivity.noImageIcon)).execute(s.getThumbnailUrl());
						ll_temp.addView(imageView);

						if ((i % 4) == 3) {
							ll_self_grid_parent.addView(ll_temp);
						} else if (i == stampBaraList.size() - 1) {
							ll_self_grid_parent.addView(ll_temp);
						}
					}
				} else {

					// Placeholder labels stand in when the detail could not be loaded.
					tv_stamp_pack.setText("Pack");
					tv_stamp_maker.setText("Maker");
					tv_stamp_title.setText("Title");
					tv_stamp_price.setText("Price");
					tv_stamp_description.setText("Description");
				}
			}
		};
		try {
			task.execute(0);
		} catch (RejectedExecutionException e) {
			new AlertDialog.Builder(activity).setTitle("Error").setMessage(e.getMessage()).show();
		}
	}
	
	/***
	 * スタンプ保存処理
	 */
	IStampSave stampSaveMode;
	
	/**
	 * A new builder and resources are taken on every save, because both showDialog and the
	 * download callbacks need them. stampSaveMode either starts a download or sets USER_STATE for
	 * showDialog; USER_STATE starts each save as STAMP_AVAILABLE.
	 */
	public void stampSave() {
		builder = new AlertDialog.Builder(activity);
		res = activity.getResources();
		USER_STATE = STAMP_AVAILABLE;
		
		stampSaveMode.stampSave();
		
		showDialog();
	}
	
	/**
	 * True while at least one slot is free: with a capacity of 40, a box holding 39 passes and one
	 * holding 40 fails.
	 */
	public boolean checkMyBoxCapacityBara() {
		int myBoxStampCount = UserData.getInstance().getMyBoxStampData().size();
		int myBoxCapacity = UserData.getInstance().getCapacity();

		if (myBoxStampCount < myBoxCapacity) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Checks that the whole pack fits, meaning size plus the current count must not exceed
	 * capacity. With a capacity of 40 and 30 stored, an 8-sticker pack passes (38) and a
	 * 12-sticker pack fails (42). The log line records all three numbers.
	 */
	public boolean checkMyBoxCapacityOthers() {
		int myBoxStampCount = UserData.getInstance().getMyBoxStampData().size();
		int myBoxCapacity = UserData.getInstance().getCapacity();
		Log.v(TAG, "SIZE" + myBoxStampCount + "SIZE" + size + ":CAP" + myBoxCapacity);
		if (size + myBoxStampCount <= myBoxCapacity) {
			return true;
		} else {
			return false;
		}
	}
	
	// スタンプ一枚に関しては、ここでフィルターをかけてチェック可能。
	public boolean checkMyBoxContainsStamp(Stamp stamp) {
		// Returns true when the sticker is not yet in the box, so callers read true as "may save".
		UserData userData = UserData.getInstance();
		if (!userData.myBoxStampDataContains(stamp)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Membership counts only when a ticket is present, since the member download URL sends that
	 * ticket.
	 */
	public boolean checkUserIsMember() {
		UserData userData = UserData.getInstance();
		if (userData.isMember() && userData.getTicket() != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Called only by the single-sticker strategy, after one of its checks failed. The capacity
	 * test runs second, so a sticker that is already saved in a full box is reported as box full.
	 */
	public void changeUserState() {
		if (UserData.getInstance().myBoxStampDataContains(stamp)) {
			USER_STATE = STAMP_ALREADY_EXIST;
		}
		if (!checkMyBoxCapacityBara()) {
			// マイボックスの空き容量が足りない場合
			USER_STATE = STAMP_BOX_IS_FULL;
		}
	}
	
	// ビルダー準備
	private void initAlertDialogBuilder(AlertDialog.Builder builder, String title, String message, boolean isPremium) {
		// Configures the builder in place, and its OK button only closes the dialog. stampSave
		// makes a new builder each time, so a premium button added for one refusal does not carry
		// over into a later save's dialog.
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		if (isPremium) {
			builder.setNegativeButton(getActivity().getResources().getString(R.string.premium_title), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(activity, PremiumActivity.class);
					startActivity(intent);
				}
			});
		}
	}
	
	/**
	 * Shows the refusal message for USER_STATE and clears isDownloading. For STAMP_AVAILABLE it
	 * does nothing, because the download callback shows that dialog and clears the flag itself.
	 */
	public void showDialog() {
		switch (USER_STATE) {
		case STAMP_ALREADY_EXIST:
			initAlertDialogBuilder(builder,res.getString(R.string.stamp_cannot_download), res.getString(R.string.stamp_already_exsist), false);
			AlertDialog dialog = builder.create();
			dialog.show();
			isDownloading = false;
			break;
		
		case STAMP_BOX_IS_FULL:
			initAlertDialogBuilder(builder, res.getString(R.string.stamp_cannot_download), res.getString(R.string.stamp_filled_to_capacity), false);

			AlertDialog dialog_2 = builder.create();
			dialog_2.show();
			isDownloading = false;
			break;
			
		case STAMP_IS_NOT_FREE:
			initAlertDialogBuilder(builder, res.getString(R.string.stamp_cannot_download), res.getString(R.string.stamp_is_not_free), true);

			AlertDialog dialog_3 = builder.create();
			dialog_3.show();
			isDownloading = false;
			break;

		default:
			break;
		}
	}
	
	/**
	 * Strategy for one save mode. stampSave either chooses the free, member or Tapjoy download or
	 * sets USER_STATE. The three save methods fetch a download key from the matching endpoint, and
	 * downloadExecute runs the download with that key.
	 */
	interface IStampSave {
		public void stampSave();
		
		public void freeStampSave();
		
		public void paidStampSave();
		
		public void tapjoy_paidStampSave();
		
		public void downloadExecute(String dlKey);
		
	}
	
	/**
	 * Saves the single sticker held in stamp. Every path needs the sticker to be absent from the
	 * box and one slot to be free, and a failed check passes to changeUserState to pick the
	 * reason.
	 */
	class StampSaveBara implements IStampSave {

		public void stampSave() {
			// Checked in order: a free sticker, then a member with a ticket, then a Tapjoy member;
			// anyone else gets STAMP_IS_NOT_FREE.
			if (is_free) {
				if (checkMyBoxContainsStamp(stamp) && checkMyBoxCapacityBara()) {
					freeStampSave();
				} else {
					changeUserState();
				}
			} else if (checkUserIsMember()) {
				// memberがpremiumクラスか見ている
				if (checkMyBoxContainsStamp(stamp) && checkMyBoxCapacityBara()) {
					paidStampSave();
				} else {
					changeUserState();
				}
			} else {
				if (TapjoyUserDateControl.getTapjoyDateisMenber(getActivity().getApplicationContext())) {
					if (checkMyBoxContainsStamp(stamp) && checkMyBoxCapacityBara()) {
						tapjoy_paidStampSave();
					} else {
						changeUserState();
					}
				} else {
					USER_STATE = STAMP_IS_NOT_FREE;
				}
			}
		}
		
		public void freeStampSave() {
			// The key is requested with the id of stamp, which load set to stamp_id.
			String jsonString = JSONParser.getData("stickers/" + stamp.getId() + "/free_dl");
			String dlKey = JSONParser.parseDLKey(jsonString);
			downloadExecute(dlKey);
		}
		
		public void paidStampSave() {
			String jsonString = JSONParser.getData("stickers/" + stamp.getId() + "/paying_member_dl?ticket=" + UserData.getInstance().getTicket());
			String dlKey = JSONParser.parseDLKey(jsonString);
			downloadExecute(dlKey);
		}

		public void tapjoy_paidStampSave() {
			// Tapjoy members use the same paid endpoint, sending their Tapjoy user id as the
			// ticket.
			String jsonString = JSONParser.getData("stickers/" + stamp.getId() + "/paying_member_dl?ticket=" + TapjoyUserDateControl.getTapjoyDataUserID(getActivity().getApplicationContext()));
			String dlKey = JSONParser.parseDLKey(jsonString);
			downloadExecute(dlKey);
		}
		
		/**
		 * Wraps the sticker in a one-item list for StampDownloadTask. The callback shows a
		 * completion dialog or a network error dialog and then clears isDownloading.
		 */
		public void downloadExecute(String dlKey) {
			List<Stamp> stampList = new ArrayList<Stamp>();
			stampList.add(stamp);
			StampDownloadTask task = new StampDownloadTask(activity, stampList);
			task.setCallBackTask(new StampDownloadTask.CallBackTask() {
				@Override
				public void CallBack(Boolean isSucceeded) {
					isDownloadSucceeded = isSucceeded;

					if (isDownloadSucceeded) {
						// Integer division by 100 groups category ids by hundreds. Ids 1000 to
						// 1099 give 10 and pick the SD card message, while 1100, for example,
						// gives 11 and picks the box message.
						if ((stamp.getCategoryId() / 100) != 10) {
							initAlertDialogBuilder(builder,res.getString(R.string.stamp_download_completion), res.getString(R.string.stamp_save_to_mybox), false);
						} else {
							initAlertDialogBuilder(builder,res.getString(R.string.stamp_download_completion), res.getString(R.string.stamp_save_to_SDcard), false);
						}
					} else {
						initAlertDialogBuilder(builder, res.getString(R.string.stamp_cannot_download),res.getString(R.string.Network_Error_message), false);
					}
					AlertDialog dialog = builder.create();
					dialog.show();
					isDownloading = false;
				}
			});
			task.execute(dlKey);
		}
	}
	
	/**
	 * Saves every sticker of the pack whose id is in stamp_id. Only the total capacity is checked,
	 * not whether single stickers are already in the box, so apart from the not-free case the only
	 * refusal is STAMP_BOX_IS_FULL.
	 */
	class StampSavePack implements IStampSave {
		@Override
		public void stampSave() {
			if (is_free) {
				if (checkMyBoxCapacityOthers()) {
					freeStampSave();
				} else {
					USER_STATE = STAMP_BOX_IS_FULL;
				}
			} else if (checkUserIsMember()) {
				// memberがpremiumクラスか見ている
				if (checkMyBoxCapacityOthers()) {
					paidStampSave();
				} else {
					USER_STATE = STAMP_BOX_IS_FULL;
				}
			} else {
				if (TapjoyUserDateControl.getTapjoyDateisMenber(getActivity().getApplicationContext())) {
					if (checkMyBoxCapacityOthers()) {
						tapjoy_paidStampSave();
					} else {
						USER_STATE = STAMP_BOX_IS_FULL;
					}
				} else {
					USER_STATE = STAMP_IS_NOT_FREE;
				}
			}
		}
		public void freeStampSave() {
			String jsonString = JSONParser.getData("packs/" + stamp_id + "/free_dl");
			String dlKey = JSONParser.parseDLKey(jsonString);
			downloadExecute(dlKey);
		}
		
		public void paidStampSave() {
			String jsonString = JSONParser.getData("packs/" + stamp_id + "/paying_member_dl?ticket=" + UserData.getInstance().getTicket());
			String dlKey = JSONParser.parseDLKey(jsonString);
			downloadExecute(dlKey);
		}
		
		public void tapjoy_paidStampSave() {
			String jsonString = JSONParser.getData("packs/" + stamp_id + "/paying_member_dl?ticket=" + TapjoyUserDateControl.getTapjoyDataUserID(getActivity().getApplicationContext()));
			String dlKey = JSONParser.parseDLKey(jsonString);
			downloadExecute(dlKey);
		}
		
		public void downloadExecute(String dlKey) {
			// An empty or not yet loaded list starts no download and shows no dialog; it only
			// frees the save button again.
			if (stampBaraList != null && !stampBaraList.isEmpty()) {
				StampDownloadTask task = new StampDownloadTask(activity, stampBaraList);
				task.setCallBackTask(new StampDownloadTask.CallBackTask() {
					@Override
					public void CallBack(Boolean isSucceeded) {
						isDownloadSucceeded = isSucceeded;
						if (isDownloadSucceeded) {
							// A single sticker whose category id divided by 100 is 10 is enough to
							// pick the SD card message for the whole pack.
							for (Stamp s: stampBaraList) {
								if (s.getCategoryId() / 100 == 10) {
									isStampBackground = true;
									break;
								}
							}
							
							if (!isStampBackground) {
								initAlertDialogBuilder(builder, res.getString(R.string.stamp_download_completion), res.getString(R.string.stamp_save_to_mybox), false);
							} else {
								initAlertDialogBuilder(builder, res.getString(R.string.stamp_download_completion), res.getString(R.string.stamp_save_to_SDcard), false);
							}
						} else {
							initAlertDialogBuilder(builder, res.getString(R.string.stamp_cannot_download),res.getString(R.string.Network_Error_message), false);
						}
						AlertDialog dialog = builder.create();
						dialog.show();
						isDownloading = false;
					}
				});
				task.execute(dlKey);
			} else {
				isDownloading = false;
			}
		}
	}
	
	/**
	 * Follows the same checks and flow as the pack strategy, but calls the features endpoints with
	 * the feature id held in stamp_id.
	 */
	class StampSaveFeature implements IStampSave {
		@Override
		public void stampSave() {
			if (is_free) {
				if (checkMyBoxCapacityOthers()) {
					freeStampSave();
				} else {
					USER_STATE = STAMP_BOX_IS_FULL;
				}
			} else if (checkUserIsMember()) {
				// memberがpremiumクラスか見ている
				if (checkMyBoxCapacityOthers()) {
					paidStampSave();
				} else {
					USER_STATE = STAMP_BOX_IS_FULL;
				}
			} else {
				if (TapjoyUserDateControl.getTapjoyDateisMenber(getActivity().getApplicationContext())) {
					if (checkMyBoxCapacityOthers()) {
						tapjoy_paidStampSave();
					} else {
						USER_STATE = STAMP_BOX_IS_FULL;
					}
				} else {
					USER_STATE = STAMP_IS_NOT_FREE;
				}
			}
		}
		
		public void freeStampSave() {
			String jsonString = JSONParser.getData("features/" + stamp_id + "/free_dl");
			String dlKey = JSONParser.parseDLKey(jsonString);
			downloadExecute(dlKey);
		}
		
		public void paidStampSave() {
			String jsonString = JSONParser.getData("features/" + stamp_id + "/paying_member_dl?ticket=" + UserData.getInstance().getTicket());
			String dlKey = JSONParser.parseDLKey(jsonString);
			downloadExecute(dlKey);
		}
		
		public void tapjoy_paidStampSave() {
			String jsonString = JSONParser.getData("features/" + stamp_id + "/paying_member_dl?ticket=" + TapjoyUserDateControl.getTapjoyDataUserID(getActivity().getApplicationContext()));
			String dlKey = JSONParser.parseDLKey(jsonString);
			downloadExecute(dlKey);
		}
		
		public void downloadExecute(String dlKey) {
			// Downloads all listed feature stickers under one key. The result handling matches the
			// pack strategy, and an empty list likewise only clears isDownloading.
			if (stampBaraList != null && !stampBaraList.isEmpty()) {
				StampDownloadTask task = new StampDownloadTask(activity, stampBaraList);
				task.setCallBackTask(new StampDownloadTask.CallBackTask() {
					@Override
					public void CallBack(Boolean isSucceeded) {
						isDownloadSucceeded = isSucceeded;
						if (isDownloadSucceeded) {
							for (Stamp s: stampBaraList) {
								if (s.getCategoryId() / 100 == 10) {
									isStampBackground = true;
									break;
								}
							}
							
							if (!isStampBackground) {
								initAlertDialogBuilder(builder, res.getString(R.string.stamp_download_completion), res.getString(R.string.stamp_save_to_mybox), false);
							} else {
								initAlertDialogBuilder(builder, res.getString(R.string.stamp_download_completion), res.getString(R.string.stamp_save_to_SDcard), false);
							}
						} else {
							initAlertDialogBuilder(builder, res.getString(R.string.stamp_cannot_download),res.getString(R.string.Network_Error_message), false);
						}
						AlertDialog dialog = builder.create();
						dialog.show();
						isDownloading = false;
					}
				});
				task.execute(dlKey);
			} else {
				isDownloading = false;
			}
		}
	}
	
}
