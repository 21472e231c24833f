/*
 * Downloads sticker images in the background and saves the new ones as PNG files in a folder named
 * after the app on external storage. It registers them with the media store and records their data
 * in user_stamp_table of stamp.db and in UserData. doInBackground fetches only stamps that have
 * neither a file nor a My Box entry, using the download key in params[0]; for the others it adds a
 * missing DB row instead. onPostExecute runs on the UI thread: it rewrites fully transparent
 * pixels, writes each bitmap, adds DB rows for stamps outside the download-key packs, closes the
 * progress dialog and reports one Boolean through CallBackTask. CallBackTask must be set before
 * the task finishes.
 */
package jp.telnotro.stickershop.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.telnotro.stickershop.R;
import jp.telnotro.stickershop.data.Stamp;
import jp.telnotro.stickershop.data.UserData;
import jp.telnotro.stickershop.database.DBOpenHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class StampDownloadTask extends AsyncTask<String, Integer, Map<Stamp, Bitmap>> {

    /** Stampデータをこのクラスだけで管理するためリストとして持つ */
    private List<Stamp> stampList;
    /** Bitmapを扱うためのハッシュマップ */
    private Map<Stamp, Bitmap> bitmapMap;
    /** インストール対象「だけ」の時だけ使うboolean */
    private boolean isDownloadSucceeded;
    /** 一枚でも保存できなかった時にtrue */
    private boolean isDownloadFailed = false;
    /** インストール状態の取得用boolean */
    private boolean isDBinserted = false;
    /** 呼び出しもとのActivity */
    private Activity activity;
    /** コールバック */
    private CallBackTask callbackTask;
    /** 状態を表示するダイアログ */
    private ProgressDialog dialog;
    /** デバッグ用TAG */
    private final String TAG = "StampDownloadTask";
    /** ベースURL */
    private final String url  = "http://sticker-shop.example/stickers/";
    /**
     * The folder at the external storage root is named after the app's name string. doInBackground
     * checks it for existing sticker_<id>.png files.
     */
    private File dir;

    /*
     * コンストラクタ
     * @param activity 呼び出しもと
     * @param stampList DLするスタンプリスト
     */
    public StampDownloadTask(Activity activity, List<Stamp> stampList) {
    	this.activity = activity;
    	this.stampList = stampList;

    	// スタンプが保存されるフォルダを定義
    	dir = new File(Environment.getExternalStorageDirectory() , activity.getResources().getString(R.string.app_name));

    	// 定義したフォルダが存在しなければ作成する
        if(!dir.exists()){
        	// mkdir creates only this last path level; its parent is the external storage root.
        	dir.mkdir();
        }
    }

    /**
     * コールバックの登録メソッド
     * @param task 呼び出しもとコールバック
     */
    public void setCallBackTask(CallBackTask task){
    	// Must be called before the task finishes, because onPostExecute calls CallBack on this
    	// reference unconditionally and then clears it.
    	this.callbackTask = task;
    }

    @Override
    protected void onPreExecute() {
    	//状態表示のダイアログを初期化
        dialog = new ProgressDialog(activity);
        // The dialog is not cancelable, so it stays until onPostExecute dismisses it.
        dialog.setTitle("Please wait");
        dialog.setMessage(activity.getResources().getString(R.string.stamp_save));
        dialog.setCancelable(false);
        dialog.show();

        super.onPreExecute();
    }

    @Override
    protected Map<Stamp, Bitmap> doInBackground(String... params) {
    	// A new map for each run. It holds only stamps fetched in this run, failed ones included
    	// as null, so stamps already on disk or in My Box never reach the save loop in
    	// onPostExecute.
    	bitmapMap = new HashMap<Stamp, Bitmap>();

        for(Stamp stamp : stampList){

        	// 既に保存されているスタンプを判別
        	File file = new File(dir, "sticker_" + stamp.getId() + ".png");


        	//MyBoxに作品として存在するか判定
        	if(!file.exists() && !UserData.getInstance().myBoxStampDataContains(stamp)){

        		// The URL is the base, then the stamp ID, then /binary with the download key from
        		// params[0], so params needs at least one element. BufferedHttpEntity reads the
        		// whole body into memory. The status code is not checked, so a body that does not
        		// decode leaves a null bitmap, the same as a failure.
        		try {
        			//http getリクエストオブジェクトの定義
					HttpGet httpRequest = new HttpGet(url+stamp.getId()+"/binary?dl_key="+params[0]);
					//HttpClientリクエストを行うためのオブジェクト
					HttpClient httpClient = new DefaultHttpClient();
					//getリクエストを行い、レスポンスを得る
					HttpResponse httpResponse = httpClient.execute(httpRequest);
					//メッセージ本体をストリーミングで取り出すためのビルディングを行う
					HttpEntity httpEntity = httpResponse.getEntity();
					//バイナリデータを取り出す
					InputStream is = new BufferedHttpEntity(httpEntity).getContent();
					//ストリームを入力しbitmap形式に変換後保存
					Bitmap bm = BitmapFactory.decodeStream(is);
					bitmapMap.put(stamp, bm);
					is.close();
        		} catch (Exception e) {
					// Mapping the stamp to null makes onPostExecute count it as failed.
					Log.e(TAG, "Exception e : " + e);
					// 画像なしとして残し、失敗として扱う
					bitmapMap.put(stamp, null);
				}

        	}else{

        		// DLキーパック(カテゴリIDの上位が10)の場合は何もせず終了
        		if(stamp.getCategoryId()/100 == 10 ){
        			// For these packs nothing is fetched or stored, yet the run counts as a DB
        			// insert, which lets the callback report true when there is no failure.
        			isDBinserted = true;

        		// DLキーパック以外のスタンプはDBを扱う
        		}else{
        			//DB操作用 Openhelperにより DBが取得出来る
                    DBOpenHelper helper = new DBOpenHelper(activity.getApplicationContext(), "stamp.db", null, 1);

                    // A helper and a connection are opened for each stamp. Any exception is logged
                    // and the loop goes on to the next stamp.
                    try{
                    	SQLiteDatabase db = helper.getWritableDatabase();

                    	//スタンプがDBに存在するか判定
                    	Cursor c = db.rawQuery("SELECT * FROM user_stamp_table WHERE stamp_id = ?;",
                    			new String[]{ String.valueOf(stamp.getId()) });
                    	if(c != null){
                    		// A row that already exists changes nothing. Only a new insert updates
                    		// UserData and sets isDBinserted.
                    		if(c.getCount() == 0){
                				//スタンプが存在しない場合は登録
                    			String sql = "INSERT INTO user_stamp_table(stamp_id, title, is_free, thumbnail_url, date, maker, price, is_new, is_copyright, description," +
                    					"category_id, category_name, pack_id, pack_name, is_favorite, file_path, is_deleted) values(" +
                    					"?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
                				// The parameter order must match the seventeen column names above.
                				// file_path receives the thumbnail URL, and is_favorite and
                				// is_deleted start at "0".
                				db.execSQL(sql, new Object[]{
                						//スタンプID
                						String.valueOf(stamp.getId()),
                						//スタンプタイトル
                						String.valueOf(stamp.getTitle()),
                						//無料ならtrue、有料ならfalse
                						String.valueOf(stamp.getIsFree()),
                						//小さい画像のURL
                						String.valueOf(stamp.getThumbnailUrl()),
                						//ダミーデータ
                						"20121107",
                						//筆者名
                						String.valueOf(stamp.getAuthor()),
                						//値段 「無料」や「スペシャル」の場合も
                						String.valueOf(stamp.getPrice()),
                						//新作かどうか
                						String.valueOf(stamp.getIsNew()),
                						//コピーライト情報
                						String.valueOf(stamp.getIsCopyright()),
                						//作品表記
                						String.valueOf(stamp.getDescription()),
                						//カテゴリid
                						String.valueOf(stamp.getCategoryId()),
                						//カテゴリ名
                						String.valueOf(stamp.getCategoryName()),
                						//パックID
                						String.valueOf(stamp.getPackId()),
                						//パック名
                						String.valueOf(stamp.getPackName()),
                						//お気に入り
                						"0",
                						//保存されているパス
                						String.valueOf(stamp.getThumbnailUrl()),
                						//削除されているか
                						"0"
                				});

                				// Keeps the in-memory My Box list in step with the new row, so the
                				// next run skips this stamp.
                				UserData.getInstance().addMyBoxStampData(stamp);

                				isDBinserted = true;
                			}
                    		c.close();
                    	}

                    	db.close();

                    }catch (Exception e) {
    					Log.e(TAG, "Exception e : " + e);
    				}
        		}
        	}
        }

        // The map is handed to onPostExecute on the UI thread.
        return bitmapMap;
    }

    /**
     * Both cancel hooks are empty. A cancelled task does not run onPostExecute, so the dialog is
     * not dismissed and the callback is not called.
     */
    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onCancelled(Map<Stamp, Bitmap> result) {
    }

    @Override
    protected void onProgressUpdate(Integer... values){
    	super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Map<Stamp, Bitmap> result) {
    	// Runs on the UI thread and covers only stamps fetched in this run.
    	for(Stamp key : result.keySet()){
    		Bitmap bitmap = result.get(key);
    		if(bitmap != null){
    			// copy gives a mutable ARGB_8888 bitmap whose pixels can be rewritten.
    			Bitmap bmcp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    			int w = bmcp.getWidth(), h = bmcp.getHeight();
 	   		     int[] pixels = new int[w * h];
 	   		     bmcp.getPixels(pixels, 0, w, 0, 0, w, h);

 	   		     for (int j = 0; j < h; ++j) {
 	   		         for (int i = 0; i < w; ++i) {
 	   		        	 //完全な透明ピクセル(0)をargb(254,254,254,254)に置き換える
 	   		             if (pixels[i + (j * w)] == 0) {
 	   		                 // Only the pixel value 0, fully transparent black, becomes
 	   		                 // 0xFEFEFEFE, which is almost opaque and almost white. A transparent
 	   		                 // pixel with color bits, such as 0x00FF0000, is not 0 and stays as it
 	   		                 // is.
 	   		                 pixels[i + (j * w)] = Color.argb(254, 254, 254, 254);
 	   		             }
 	   		         }
 	   		     }
 	   		     bmcp.setPixels(pixels, 0, w, 0, 0, w, h);
 	   		     ByteArrayOutputStream bos = new ByteArrayOutputStream();
 	   		     bmcp.compress(Bitmap.CompressFormat.PNG,100,bos);

    			// saveBitmapAsStamp also returns true when a file with that name already exists,
    			// so such a stamp still gets a DB row below.
    			isDownloadSucceeded = saveBitmapAsStamp(key, bmcp);
    			if(isDownloadSucceeded == true){
    				Log.v("カテゴリ", "ID"+key.getCategoryId());
    				//ダウンロードキーだけの場合はDBへの追加はしない
    				if(key.getCategoryId()/100 != 10 ){
    					// Unlike the insert in doInBackground, this path runs no SELECT first and
    					// adds the stamp to UserData before inserting.
    					saveStampDataToDB(key);
    				}
    			}
    		}else{
    			isDownloadSucceeded = false;
    		}
    		// isDownloadFailed latches: once any stamp fails it stays true, while
    		// isDownloadSucceeded holds only the last stamp's result.
    		isDownloadFailed |= !isDownloadSucceeded;
    	}

        if(dialog.isShowing()){
        	//ダウンロード処理後にダイアログを消す
        	dialog.dismiss();
        }

        // An insert with no failures reports true. Otherwise the report is the last stamp's result
        // combined with no failure. With an empty map and no insert, isDownloadSucceeded keeps its
        // default false, so the callback gets false. With two stamps where the first failed, the
        // latch gives false even if the second one saved.
        if(isDBinserted && !isDownloadFailed){
            callbackTask.CallBack(isDBinserted);
        }else{
        	callbackTask.CallBack(isDownloadSucceeded && !isDownloadFailed);
        }
        // Cleared so the finished task no longer holds the caller's callback.
        callbackTask = null;

        super.onPostExecute(result);
    }

    /*
     * 対象スタンプのDB書き込み処理
     */
    private void saveStampDataToDB(Stamp stamp){
    	//UserDataに保存した上でDBに保存
    	UserData.getInstance().addMyBoxStampData(stamp);
    	//DB操作用 Openhelperにより DBが取得出来る
        DBOpenHelper helper = new DBOpenHelper(activity.getApplicationContext(), "stamp.db", null, 1);
        try{
        	// Only SQLiteException is caught here. UserData has already been updated before the
        	// insert is attempted.
        	SQLiteDatabase db = helper.getWritableDatabase();
			String sql = "INSERT INTO user_stamp_table(stamp_id, title, is_free, thumbnail_url, date, maker, price, is_new, is_copyright, description," +
					"category_id, category_name, pack_id, pack_name, is_favorite, file_path, is_deleted) values(" +
					"?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
			// The same column list and parameter order as the insert in doInBackground; the two
			// must be changed together.
			db.execSQL(sql, new Object[]{
					//スタンプID
					String.valueOf(stamp.getId()),
					//スタンプタイトル
					String.valueOf(stamp.getTitle()),
					//無料ならtrue、有料ならfalse
					String.valueOf(stamp.getIsFree()),
					//小さい画像のURL
					String.valueOf(stamp.getThumbnailUrl()),
					//ダミーデータ
					"20121107",
					//筆者名
					String.valueOf(stamp.getAuthor()),
					//値段 「無料」や「スペシャル」の場合も
					String.valueOf(stamp.getPrice()),
					//新作かどうか
					String.valueOf(stamp.getIsNew()),
					//コピーライト情報
					String.valueOf(stamp.getIsCopyright()),
					//作品表記
					String.valueOf(stamp.getDescription()),
					//カテゴリid
					String.valueOf(stamp.getCategoryId()),
					//カテゴリ名
					String.valueOf(stamp.getCategoryName()),
					//パックID
					String.valueOf(stamp.getPackId()),
					//パック名
					String.valueOf(stamp.getPackName()),
					//お気に入り
					"0",
					//保存されているパス
					String.valueOf(stamp.getThumbnailUrl()),
					//削除されているか
					"0"
			});
        	db.close();
        }catch (SQLiteException e) {
        	Log.v(TAG, "SQLiteException e : " + e);
		}
    }

    /**
     * 保存処理 SDCardにbitmapデータをpng形式で保存
     * @param sticker 保存対象の情報
     * @param bm 保存対象:bitmap
     * @return 保存できた時はtrue できなかった時はfalse
     */
    public boolean saveBitmapAsStamp(Stamp sticker,Bitmap bm){
		// Returns true both after writing a new file and when the file already exists. Returns
		// false when storage is not mounted or when any exception occurs, including one rethrown
		// from addGarally. The Toast is shown once for each stamp that finds storage unmounted.
		try{
			if(readySdcard()){
				// The same folder as dir from the constructor, created again here if it has gone
				// missing.
				File dirs = new File(Environment.getExternalStorageDirectory(),activity.getResources().getString(R.string.app_name));

    			if(!dirs.exists()){
    				//ディレクトリが存在しない場合、作成
    				dirs.mkdir();
    			}

    			// filename作成
    			String fname = dirs.getAbsolutePath() + "/" + "sticker_" + sticker.getId() + '.' + "png";
    			File fn = new File(fname);

				//同じファイルがない場合のみここに入る
				if(!fn.exists()){
		    		// The finally block closes the stream even when compress throws. The exception
		    		// then reaches the outer catch and the method returns false.
		    		FileOutputStream fos = new FileOutputStream(fname);
		    		try {
	    			//PNGも引数に入れる
	    			bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
	    		    fos.flush();
		    		} finally {
	    		    fos.close();
		    		}

	    		    // The file is registered with the media store only when it was newly written
	    		    // here.
	    		    addGarally(fn);

				}

			}else{//SDCARDが挿入されていない場合
				//SDCard未挿入のトースト表示
				Toast.makeText(activity, activity.getResources().getString(R.string.Not_SDCard), Toast.LENGTH_SHORT).show();
				return false;
			}

			//すべての処理を正常に行えた暁にはtrue
			return true;

		}catch(Exception e){
			Log.v(TAG, "Exception e : " + e);
			return false;
		}

	}

    /**
     * sdcardの有無
     */
    private boolean readySdcard(){
    	boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();

		// Only MEDIA_MOUNTED counts as available; a read-only mount returns false.
		if(Environment.MEDIA_MOUNTED.equals(state)){///状態がMEDIA_MOUNTEDつまり使えるかどうか
			mExternalStorageAvailable = true;//read & writeが可能
		}
		return mExternalStorageAvailable;
	}

	/**
	 * DATE_MODIFIED is in seconds, hence the division by 1000. DATA points the entry at the file's
	 * path, and the display name is the app name rather than the file name. Any exception goes
	 * back to saveBitmapAsStamp.
	 */
	private void addGarally(File fn) throws Exception{
		try{

			ContentValues values = new ContentValues();

			ContentResolver resolver = activity.getContentResolver();
			values.put(Media.MIME_TYPE, "image/png");
			values.put(Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
			values.put(Media.SIZE, fn.length());
			values.put(Media.TITLE, fn.getName());
			//galleryアプリに表示される名前
			values.put(Media.DISPLAY_NAME, activity.getString(R.string.app_name));
			values.put(Media.DATA, fn.getPath());

			//ギャラリーに登録
			resolver.insert(Media.EXTERNAL_CONTENT_URI, values);

		}catch(Exception e){//例外処理
			throw e;
		}
	}

	/**
	 * 呼び出し元に処理結果を通知するためのコールバッククラス
	 *
	 */
	public static class CallBackTask{
		/**
		 * The default does nothing. Callers subclass CallBackTask and override this method to
		 * receive the result from onPostExecute.
		 */
		public void CallBack(Boolean isDownloadSucceeded){
		}
    }

}
