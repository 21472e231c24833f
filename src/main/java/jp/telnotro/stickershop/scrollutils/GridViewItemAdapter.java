/*
 * Binds Stamp items to grid cells for two screens, chosen by the list name given to the
 * constructor: "MyboxList" (or an empty name) and "FavoriteList". getView inflates and wires a
 * cell once and caches its child views in a ViewHolder stored as the view's tag. On every call it
 * tags the children with the stamp id and starts an ImageDownloadTask on the stamp's PNG under an
 * app-named folder in external storage. On the my-box screen it also checks the star when the
 * stamp is in the favorites list, and star and cross clicks go to listeners set through the
 * setters, which must be registered before a click arrives.
 */
package jp.telnotro.stickershop.scrollutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.telnotro.stickershop.MainActivity;
import jp.telnotro.stickershop.R;
import jp.telnotro.stickershop.data.Stamp;
import jp.telnotro.stickershop.data.UserData;

/**
 * GridViewにアイテムを表示するためのアダプタークラス
 */
public class GridViewItemAdapter extends ArrayAdapter<Stamp> {
	private final String TAG = "GridViewItemAdapter";
	private static final String CACHE_KEY_POSTFIX = "GR";
	
	private Context root;
	private LayoutInflater inflater;
	private File dir;
	private String stampPath;
	
	/**
	 * Taken from the UserData singleton at construction; only the favorites list is read in this
	 * class, to set the star state.
	 */
	private ArrayList<Stamp> mybox_arrayList;
	private ArrayList<Stamp> favorite_arrayList;
	private OnStarClickedListener mOnStarClickedListener;
	private OnXmarkClickedListener mOnXmarkClickedListener;
	private GarrarytestGridViewUpdateListener mGarrarytestGridViewUpdate;
	
	private String box_name;
	/**
	 * Read only when a cell is first inflated: the "Delete_Mode_Flag_Mybox" key decides whether a
	 * new my-box cell shows the cross instead of the star.
	 */
	private SharedPreferences deleteMode_Or_Not_judgment_Flag_Preferences;
	
	/**
	 * コンストラクタ
	 */
	public GridViewItemAdapter(Context context, List<Stamp> objects, String separeteList) {
		super(context, 0, objects);
		root = context;
		
		mybox_arrayList = UserData.getInstance().getMyBoxStampData().getStickers();
		favorite_arrayList = UserData.getInstance().getFavoriteStampData().getStickers();
		
		dir = new File(Environment.getExternalStorageDirectory(),
				context.getResources().getString(R.string.app_name));
		
		this.box_name = separeteList;
		
		this.deleteMode_Or_Not_judgment_Flag_Preferences = context.getSharedPreferences("DeleteMode", Context.MODE_PRIVATE);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	/** 
	 * ViewHolder
	 */
	private static class ViewHolder {
		ImageView imageView;
		CheckBox imageViewMini;
		ImageView imageView_Batsu;	//マイボックスでの削除用
		int position;
	}

	/**
	 * 「お気に入り登録・解除」を行ったことを通知するリスナー
	 */
	public interface OnStarClickedListener {
		public void onStarClicked(int position);
	}
	public void setOnStarClicked(OnStarClickedListener listener) {
		this.mOnStarClickedListener = listener;
	}
	
	/**
	 * 「マイボックスから削除」を行ったことを通知するリスナー
	 */
	public interface OnXmarkClickedListener {
		public void onXmarkClicked(int position);
	}
	public void setOnXmarkClicked(OnXmarkClickedListener listener) {
		this.mOnXmarkClickedListener = listener;
	}
	
	public interface GarrarytestGridViewUpdateListener {
		public void GarrarytestGridViewUpdate(int position);
	}
	public void setGarrarytestGridViewUpdate(GarrarytestGridViewUpdateListener listener) {
		this.mGarrarytestGridViewUpdate = listener;
	}
	
	/**
	 * 指定インデックスにあるアイテムのViewを、ListViewやGridViewのためにカスタマイズして返す
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View viewToUse = convertView;
		// A fresh holder is built on every call, but it is replaced by the cached one when a view
		// is recycled.
		ViewHolder holder = new ViewHolder();
		if(viewToUse == null){
			/////////
			viewToUse = inflater.inflate(R.layout.grid_view_item, null);
			holder.imageView = (ImageView) viewToUse.findViewById(R.id.imageView);
			holder.position = position;
			
			holder.imageViewMini = (CheckBox) viewToUse.findViewById(R.id.imageView_star);
			// The value handed to the listener is the view's tag, which the binding step below
			// sets to the stamp id, not to the cell position.
			holder.imageViewMini.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mOnStarClickedListener.onStarClicked((Integer) v.getTag());
				}
			});
			
			holder.imageView_Batsu = (ImageView) viewToUse.findViewById(R.id.imageView_batsu);
			holder.imageView_Batsu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.v(TAG, "onClick position : " + v.getTag());
					mOnXmarkClickedListener.onXmarkClicked((Integer) v.getTag());
				}
			});
			
			// Visibility and the favorite drawable are set only here, at first inflation, so a
			// recycled view keeps whatever setup it got then.
			if(getCount() != 0){
				if (box_name.equals("MyboxList") || 
						box_name.equals("")) {
					// マイボックス
					if (this.deleteMode_Or_Not_judgment_Flag_Preferences.getBoolean("Delete_Mode_Flag_Mybox", false)) {
						//削除モード
						holder.imageViewMini.setVisibility(View.GONE);		//お気に入りマーク非表示
						holder.imageView_Batsu.setVisibility(View.VISIBLE);	//×表示
					}else {
						//通常時
						holder.imageView_Batsu.setVisibility(View.GONE);	//×非表示
					}
				} else if (box_name.equals("FavoriteList")) {
					// お気に入り
					holder.imageViewMini.setFocusable(false);
					holder.imageViewMini.setButtonDrawable(R.drawable.btn_favorite_on);
				}
			}
			
			viewToUse.setTag(holder);
		} else {
            // Every view this adapter inflates has its holder set as its tag before it is
            // returned, so the cast holds for recycled views.
            holder = (ViewHolder) convertView.getTag();
    	}
		
		
		/////////
		// Stampインスタンスのアイテム取得
		Stamp item = this.getItem(position);
		if (item != null) {
			// The cross is tagged only on the my-box screen; on the favorites screen it is left
			// without an id.
			if (box_name.equals("MyboxList") || 
					box_name.equals("")) {
				// マイボックス
				holder.imageView.setTag(item.getId());
				holder.imageViewMini.setTag(item.getId());
				holder.imageView_Batsu.setTag(item.getId());
			} else if (box_name.equals("FavoriteList")) {
				// お気に入り
				holder.imageView.setTag(item.getId());
				holder.imageViewMini.setTag(item.getId());
			}
			
			// For a stamp with id 12, this gives sticker_12.png inside the app-named folder at the
			// external storage root.
			File stampf = new File(dir, "sticker_" + item.getId() + ".png");
			this.stampPath = stampf.getAbsolutePath();
			
			// 画像ファイル読み込み
			ImageDownloadTask imageDownloadTask = new ImageDownloadTask(
					holder.imageView,
					new ImageDownloadTask.MyBoxImageDownloadHelper(
							MainActivity.loadingIcon,
							MainActivity.noImageIcon
					)
			);
			// A new task is started on each bind, including rebinds of a recycled view.
			imageDownloadTask.execute(this.stampPath);
		}
		
		
		/////////
		if (box_name.equals("MyboxList") || 
				box_name.equals("")) {
			// マイボックス
			holder.position = position;
			// お気に入りリストチェック
			if (this.favorite_arrayList.contains(item)) {
				holder.imageViewMini.setChecked(true);
			} else {
				holder.imageViewMini.setChecked(false);
			}
		}
		
		// convertViewを返す
		return viewToUse;
	}
	
	/** 画像の中央を指定サイズで切り出す */
	protected Bitmap makeSquareImage(Bitmap src, int width, int height) {
		// The result uses ARGB_4444, which keeps four bits per channel.
		Bitmap dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		
		Canvas canvas = new Canvas(dest);
		// Centre crop: for a 200x100 source and an 80x80 target, l=60, t=10, r=140, b=90, so the
		// source rectangle (60,10)-(140,90) is drawn onto (0,0)-(80,80). If the source is smaller
		// than the target, l or t is negative.
		int l = (src.getWidth() - width) / 2;
		int t = (src.getHeight() - height) / 2;
		int r = l + width;
		int b = t + height;
		
		canvas.drawBitmap(src, new Rect(l, t, r, b),
		                        new Rect(0, 0, width, height), null);

		return dest;
	}
}
