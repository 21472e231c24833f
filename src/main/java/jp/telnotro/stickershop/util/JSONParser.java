/*
 * Makes blocking HTTP GET requests against one fixed base address and turns the responses into
 * strings or bitmaps, and maps JSON text onto the app's data classes with Gson. getData and
 * getBinaryData each build a new DefaultHttpClient with 5-second timeouts. On API 11 and up they
 * lift the StrictMode thread policy so they can run on the calling thread, and both return null on
 * an IOException. Every parse method returns null for null input, so a failed getData passes
 * through a parser as null instead of throwing. Malformed JSON is left to Gson's exceptions.
 */
package jp.telnotro.stickershop.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

import jp.telnotro.stickershop.data.Category;
import jp.telnotro.stickershop.data.DlKey;
import jp.telnotro.stickershop.data.NewArrivals;
import jp.telnotro.stickershop.data.SpecialPackDetail;
import jp.telnotro.stickershop.data.Stamp;
import jp.telnotro.stickershop.data.StampThumbnail;
import jp.telnotro.stickershop.tapjoy.TapjoyDate;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * NewApi lint is suppressed because StrictMode, available from API 9, is referenced. The runtime
 * check in each request method further limits the call to API 11 and above.
 */
@SuppressLint("NewApi")
@TargetApi(9)
public class JSONParser {

    /** ログ用のタグ */
    private final static String TAG = "JSONParser";
    // ベースとなるURL
    private final static String URL = "http://sticker-shop.example/";

    //androidのバージョン
    private static int version = Build.VERSION.SDK_INT;

    /**
     * 引数のURLに対してGETリクエストを送り、JSON形式のレスポンスを取得する
     * @param sUrl ベースURL以降のパス
     * @return レスポンス 通信エラー時はnull
     */
    public static String getData(String sUrl){

    	//Android 3.0以上の場合
    	if(version >= Build.VERSION_CODES.HONEYCOMB){
    		//StrictModeの制限を解除
    		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    	}


        // 変数宣言
        String sReturn = "";
        HttpParams objParam;
        HttpClient objHttp = new DefaultHttpClient();
        HttpGet objGet;

        // タイムアウトの設定
        objParam = objHttp.getParams();
        // The connection and socket-read timeouts are both 5000 ms. A timeout surfaces as an
        // IOException and so yields null.
        HttpConnectionParams.setConnectionTimeout(objParam, 5 * 1000);
        HttpConnectionParams.setSoTimeout(objParam, 5 * 1000);
        try {
            // GETリクエストの設定・送信
            objGet = new HttpGet(URL + sUrl);
            HttpResponse objResponse = objHttp.execute(objGet);
            // レスポンスの取得
            if (objResponse.getStatusLine().getStatusCode() < 400) {
                // Only status codes below 400 are read. A 4xx or 5xx status leaves sReturn at its
                // initial empty value, which differs from the null returned on I/O errors.
                InputStream objStream = objResponse.getEntity().getContent();
                InputStreamReader objReader = new InputStreamReader(objStream,"UTF-8");
                BufferedReader objBuf = new BufferedReader(objReader);
                StringBuilder objJson = new StringBuilder();
                String sLine;
                while ((sLine = objBuf.readLine()) != null) {
                    // readLine drops line terminators and they are not added back, so a multi-line
                    // body comes back as one line. JSON still parses because newlines are only
                    // whitespace there.
                    objJson.append(sLine);
                }
                sReturn = objJson.toString();
                objStream.close();
            }
        } catch (IOException objErr) {
            Log.e(TAG, "IOException e : " + objErr);
            // Null tells callers the request itself failed. Runtime exceptions, such as HttpGet
            // rejecting a malformed path, are not caught here and reach the caller.
            sReturn = null;
        }
        return sReturn;
    }

    /**
     * 引数のURLに対してGETリクエストを送り、Bitmap画像の取得を行う
     * @param url ベースURL以降のパス
     * @return 取得した画像 取得出来なかった場合はnull
     */
    public static Bitmap getBinaryData(String url){
    	//Android 3.0以上の場合
    	if(version >= Build.VERSION_CODES.HONEYCOMB){
    		//StrictModeの制限を解除
    		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    	}

        // 変数宣言
        HttpParams objParam;
        HttpClient objHttp = new DefaultHttpClient();
        HttpGet objGet;
        // タイムアウトの設定
        objParam = objHttp.getParams();
        HttpConnectionParams.setConnectionTimeout(objParam, 5 * 1000);
        HttpConnectionParams.setSoTimeout(objParam, 5 * 1000);
        Bitmap objBitmap = null;
        try {
            // GETリクエストの設定・送信
            objGet = new HttpGet(URL + url);
            HttpResponse objResponse = objHttp.execute(objGet);
            // レスポンスの取得
            if (objResponse.getStatusLine().getStatusCode() < 400) {
                // decodeStream returns null when the body is not a decodable image. The caller
                // therefore gets null for undecodable data, for a status of 400 or more (the
                // initial value), and for I/O failure.
                InputStream objStream = objResponse.getEntity().getContent();
                // バイナリを取得
                objBitmap = BitmapFactory.decodeStream(objStream);
                objStream.close();
            }
        } catch (IOException objErr) {
            Log.e(TAG, "IOException e : " + objErr);
            objBitmap = null;
        }
        return objBitmap;
    }



    /**
     * Tapjoyのユーザ情報をjsonからパースし、TapjoyDateクラスのインスタンスを返す
     * @param json ここに「user_id」や「user_id_expiration_date」のjsonが入る
     * @return 入れたjsonに対し、パース後のTapjoyDateクラスのインスタンスが帰る
     */
    public static TapjoyDate parseTapjoyDetail(String json) {
    	// One parser serves both the user_id and the expiration responses. Fields missing from the
    	// JSON keep TapjoyDate's defaults.
    	TapjoyDate tapjoy = null ;
        if (json != null) {
        	Gson gson = new Gson();
        	//Gsonでjsonをパースし、tapjoyの変数に詰める
        	tapjoy = gson.fromJson(json, TapjoyDate.class);
        }
        return tapjoy;
    }


    /**
     * スタンプ情報のクラスを返す
     * @param json レスポンスされたJSONデータ（スタンプ情報）
     * @return スタンプ情報のクラス
     */
    public static Stamp parseStickerDetail(String json) {
    	// Maps a single stamp object. A JSON array here would make Gson throw rather than return
    	// null.
    	Stamp stamp = null;
        if (json != null) {
        	Gson gson = new Gson();
        	//スタンプ情報のJSONデータをstampクラスに詰める
        	stamp = gson.fromJson(json, Stamp.class);
        }
        return stamp;
    }


    /**
     * DLKEYの取得
     * @param json レスポンスされたJSONデータ（dl_key）
     * @return ダウンロードキー
     */
    public static String parseDLKey(String json) {
        // Gson can return null, for instance for an empty body, so the key is read only from a
        // non-null object and null is returned otherwise.
        String dlKey = null;
        if (json != null) {
        	Gson gson = new Gson();
        	//JSONデータをdl_keyクラスに詰める
        	DlKey dlkey = gson.fromJson(json, DlKey.class);
        	if(dlkey != null){
        		//dl_keyクラスからdlKeyのstring値を取得し、returnに詰める
        		dlKey = dlkey.getDlKey();
        	}
        }
        return dlKey;
    }


    /**
     * ランキングとキーワードをパースするメソッド
     * @param json レスポンスされたJSONデータ（キーワードとランキング）
     * @return サムネイル情報クラス
     */
    public static List<StampThumbnail> parseRankingKeyword(String json) {
    	List<StampThumbnail> rankingKeyword = null;
        if (json != null) {
        	Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic element type at run time. Gson
            // fills a Collection type with an ArrayList, so the unchecked result really is a List.
            Type collectionType = new TypeToken<Collection<StampThumbnail>>(){}.getType();
            //JSONデータからサムネイル情報を抽出
            rankingKeyword = gson.fromJson(json, collectionType);
        }
        return rankingKeyword;

    }


    /**
     * カテゴリを全件取得するメソッド
     * @param json レスポンスされたJSONデータ
     * @return カテゴリ情報
     */
    public static List<Category> parseCategoryAll(String json) {
    	List<Category> category = null;
        if (json != null) {
        	Gson gson = new Gson();
            // The same collection pattern, with Category elements. The input must be a JSON array.
            Type collectionType = new TypeToken<Collection<Category>>(){}.getType();
            //JSONデータから値を抽出
            category = gson.fromJson(json, collectionType);
        }
        return category;
    }


    /**
     * カテゴリからスタンプ一覧を取得するメソッド
     * @param json -レスポンスされたJSONデータ
     * @return スタンプ一覧
     */
    public static List<StampThumbnail> parseCategoryStickyAll(String json) {
    	List<StampThumbnail> stikyAll = null;
        if (json != null) {
        	Gson gson = new Gson();
            // The code is identical to parseRankingKeyword; only the JSON handed in by the caller
            // differs.
            Type collectionType = new TypeToken<Collection<StampThumbnail>>(){}.getType();
            //JSONデータから値を抽出
            stikyAll = gson.fromJson(json, collectionType);
        }
        return stikyAll;
    }


    /**
     * 新着商品情報を取得する
     * @param json レスポンスされたJSONデータ
     * @return 新着商品情報
     */
    public static List<NewArrivals> parseNewArrivals(String json) {
    	List<NewArrivals> newArrivals = null;
        if (json != null) {
        	Gson gson = new Gson();
            // The input must be a JSON array of NewArrivals objects, and null input gives null
            // rather than an empty list.
            Type collectionType = new TypeToken<Collection<NewArrivals>>(){}.getType();
            //JSONデータから値を抽出
            newArrivals = gson.fromJson(json, collectionType);
        }
        return newArrivals;
    }


    /**
     * 特集一覧を取得する
     * @param json レスポンスされたJSONデータ
     * @return 特集一覧
     */
    public static List<StampThumbnail> parseSpecialAll(String json) {
    	List<StampThumbnail> stikyAll = null;
        if (json != null) {
        	Gson gson = new Gson();
            // The same code as parseCategoryStickyAll, returning StampThumbnail elements for the
            // feature list.
            Type collectionType = new TypeToken<Collection<StampThumbnail>>(){}.getType();
            //JSONデータから値を抽出
            stikyAll = gson.fromJson(json, collectionType);
        }
        return stikyAll;
    }


    /**
     * スペシャルパックの共有情報を取得するメソッド
     * @param json レスポンスされたJSONデータ
     * @return スペシャルパックの共有情報
     */
    public static SpecialPackDetail parseSpecialPackDetail(String json) {
    	// Expects a single JSON object, not an array, unlike the list parsers above.
    	SpecialPackDetail specialPackDetail = null;
        if (json != null) {
        	Gson gson = new Gson();
            //JSONデータから値を抽出
            specialPackDetail = gson.fromJson(json, SpecialPackDetail.class);
        }
        return specialPackDetail;
    }



}
