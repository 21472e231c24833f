/*
 * Keeps a user ID and an expiration value in preferences through the TapjoyPreference singleton,
 * and asks the server for each only while the stored value is still its placeholder, "not_user" or
 * the invalid-ticket string. Both fetch methods call setPreferences with the given
 * SharedPreferences and string before they check that placeholder. Once an expiration has been
 * stored, or has been checked against the clock, the member flag read back from preferences is
 * passed to UserData as the My Box capacity. checkExpiration clears a past expiration and opens a
 * notice whose OK button leads on to a TapjoyDialog menu. A separate one-time notice keeps its own
 * shown flag in a private preferences file.
 */
package jp.telnotro.stickershop.tapjoy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import jp.telnotro.stickershop.R;
import jp.telnotro.stickershop.data.UserData;
import jp.telnotro.stickershop.util.JSONParser;

/**
 * サーバからTapjoyのユーザ情報を取得し、Preferenceに保存する
 * またPreferenceに保存されたTapjoyチケット、期限を判定する
 * また期限に関する情報をダイアログとして表示する
 *
 */
public class TapjoyUserDateControl {

	/** ログ用のタグ */
    private static final String TAG = "TapjoyUserDataControl";
	/** Tapjoy無期限ダイアログを表示するためのダイアログID */
	private static final int DIALOG_PREMIUM_OR_TAPJOY_THEN_EXXPIRATION = 3;
	/** チケットまたは期限が無効/未取得時の文字列 */
	private static String invarid = "invalid ticket";


    /**
     * サーバのuser_idからユーザ情報を取得し
     * Preferenceにユーザ情報が未登録の場合のみその値を登録する
     * @param root 呼び出しもとのContext
     * @param determine Preferenceの初期設定に渡す文字列
     * @param actionPreference 使用するSharedPreferences
     */
    public static void httpGetTapjoyUserID(Context root , String determine,SharedPreferences actionPreference){
    	//初期設定
    	TapjoyPreference.getInstance().setPreferences(actionPreference,determine);
    	// Placeholder meaning no stored user ID. A failed fetch writes this same value back, so
    	// the check below stays true and the next call tries again.
    	String notUser = "not_user";
    	//Preferenceにユーザ情報が存在しない場合、取得を実行する
    	if(TapjoyPreference.getInstance().getTapjoyTicketPreference(root, "Tapjoy_userID").equals(notUser)){
    		// Any exception from the request or the parsing ends in the catch. For example,
    		// getData can return null, parseTapjoyDetail then returns null, and getTapjoyTicket
    		// throws on it. The value stored as the user ID is the parsed object's ticket field.
    		try{
            	//string値に取得したjsonの値を入れる
            	//サーバからuser_idを取得
        		String user_id = JSONParser.getData("user_id");
        		//json値をパースし、インスタンスに詰める
        		TapjoyDate tapjoy_data = JSONParser.parseTapjoyDetail(user_id);
        		//ユーザ情報をPreferenceに登録
        		TapjoyPreference.getInstance().setTapjoyUserID(root, tapjoy_data.getTapjoyTicket());
            }catch(Exception e){
            	//何らかの理由で取得出来なかった場合はnotUser登録
            	TapjoyPreference.getInstance().setTapjoyUserID(root, notUser);
            }
        }
    }



    /**
     * サーバからTapjoyポイントの有効期限を取得し、Preferenceに保存する
     * @param root 呼び出しもとのContext
     * @param determine Preferenceの初期設定に渡す文字列
     * @param actionPreference 使用するSharedPreferences
     */
    public static void httpGetTapjoyExpiration(Context root , String determine,SharedPreferences actionPreference){
    	// The user ID is read before setPreferences runs below, and it is appended as it stands as
    	// the user_id query parameter.
    	String user_id = getTapjoyDataUserID(root);
    	//Preferencesの初期化
    	TapjoyPreference.getInstance().setPreferences(actionPreference,determine);

        //Preferenceに有効期限が存在しない場合、取得を実行する
    	if(TapjoyPreference.getInstance().getTapjoyTicketPreference(root, "Tapjoy_expirationDate").equals(invarid)){
        	//string値に取得したjsonの値を入れる
        	//サーバからuser_id_expiration_dateを取得
    		String expiration_date = JSONParser.getData( "user_id_expiration_date?user_id="+user_id );
    		// A null result from an I/O failure, an empty body from a 4xx/5xx status, or the
    		// invalid-ticket text skips both the parsing and the UserData update. The preference
    		// keeps the invalid-ticket value, so a later call fetches again.
    		if(expiration_date != null && !expiration_date.equals(invarid) && !expiration_date.equals("")){
        		// A parse failure stores the invalid-ticket string, which keeps the fetch
        		// condition above true for the next call.
        		try{
        			//jsonの値をパースし、インスタンスtapjoy_dataに詰める
        			TapjoyDate tapjoy_data = JSONParser.parseTapjoyDetail(expiration_date);
        			//有効期限の値移す
        			TapjoyPreference.getInstance().setTapjoyExpiration(root, tapjoy_data.getTapjoyExpiration());
        		}catch(Exception e){
        			//ユーザ情報がerrorだった場合、無効なユーザ情報として登録
        			TapjoyPreference.getInstance().setTapjoyExpiration(root, invarid);
        		}
        		//setMyBoxCapacityの実行
        		UserData.getInstance().setMyBoxCapacityMax_Tapjoy(
        				TapjoyPreference.getInstance().getTapjoyPreferenceisMember(root));
    		}





        }
    }


    /**
     * PreferenceからTapjoyのユーザIDを取得する
     * @param root 呼び出しもとのContext
     * @return Preferenceに格納されているuser_id文字列 取得出来ない場合は「not_user」
     */
    public static String getTapjoyDataUserID(Context root){
		return TapjoyPreference.getInstance().getTapjoyTicketPreference(root, "Tapjoy_userID");
    }

    /**
     * Preferenceから期限付きTapjoyポイントの期限を取得する
     * @param root 呼び出しもとのContext
     * @return Preferenceに格納されている期限の値 無期限の場合は「invalid ticket」
     */
    public static String getTapjoyDateExpirationDate(Context root){
		// Returns the raw stored text. checkExpiration treats any value other than the
		// invalid-ticket string as a string of digits.
		return TapjoyPreference.getInstance().getTapjoyTicketPreference(root , "Tapjoy_expirationDate");
    }

    /**
     * PreferencesからTapjoyポイントが無制限か否かの判定を行う
     * @param root 呼び出しもとのContext
     * @return Tapjoyポイントが無期限の場合はtrue,限定の場合はfalse
     */
    public static boolean getTapjoyDateisMenber(Context root){
		return TapjoyPreference.getInstance().getTapjoyPreferenceisMember(root);
    }


    /**
     * 有効期限を確認し、期限切れの場合は期限を消して告知を表示する
     * @param root 呼び出しもとContext
     * @param rootActivity 呼び出しもとActivity
     */
    public static void checkExpiration(Context root,Activity rootActivity){
    	//有効期限を数字で取得(無期限の場合は無効チケットを意味する文字列がはいる)
    	String tapjoy_expirration_dummy = TapjoyPreference.getInstance().getTapjoyTicketPreference(root,"Tapjoy_expirationDate");
    	//期限が有効である、つまり結果が「invalid ticket」でなければこの中に入る
        if(!tapjoy_expirration_dummy.equals(invarid)){
        	//有効期限の表記から桁数を取得し、現在時刻をその桁数に切り詰める
        	int figure_length = tapjoy_expirration_dummy.length();
        	// The digit count of the stored value decides how many leading digits of the current
        	// millisecond time are kept, so both numbers are on one scale. Example: the stored
        	// value "1400000000" has 10 digits, and a clock of 1700000000123 becomes "1700000000".
        	// The difference is negative, so the value is cleared and the notice is shown.
        	// Precondition: the stored value must be digits and no longer than the clock's text,
        	// or substring/parseLong throw.
        	String current_time_dummy = String.valueOf(System.currentTimeMillis()).substring(0, figure_length);
        	//数値に変換
        	Long tapjoy_expirration = Long.parseLong(tapjoy_expirration_dummy);
        	// A difference of exactly zero still counts as valid. Only a negative difference
        	// expires the value.
        	Long current_time = Long.parseLong(current_time_dummy);
    		//引き算により、現在時刻より有効期限のほうが大きい場合(有効)
    		if(tapjoy_expirration-current_time >= 0){

    		}else{//逆の場合（無効）
        			//点検後の期限をPreferenceから消す
        	        TapjoyPreference.getInstance().resetTapjoyPreference(root,"Tapjoy_expirationDate");
        			//告知を表示させる
        			showExpirationOfTermDialog(root,rootActivity);
        	}
    		//setMyBoxCapacityの実行
    		UserData.getInstance().setMyBoxCapacityMax_Tapjoy(
    				TapjoyPreference.getInstance().getTapjoyPreferenceisMember(root));
        }
    }


	/**
	 * ダイアログ表示：有効期限切れを注意喚起
	 */
	public static void showExpirationOfTermDialog(Context root,final Activity rootActivity){
		// The builder is created on root, so root must be a context that can show windows, such as
		// an Activity. The OK handler opens the TapjoyDialog on rootActivity with the stamp layout
		// and the dialog ID constant, then dismisses this notice.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(root);
		alertDialog.setTitle(root.getResources().getString(R.string.tapjoy_expiration_title));
		alertDialog.setMessage(root.getResources().getString(R.string.tapjoy_expiration_infomation));
		alertDialog.setNeutralButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
		         TapjoyDialog tapjoyDialog = new TapjoyDialog(rootActivity);
		         tapjoyDialog.initBuilderUseMenu(
		       		  tapjoyDialog.initStampTapjoyDialogLayout(),
		       		  DIALOG_PREMIUM_OR_TAPJOY_THEN_EXXPIRATION);
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}


	/**
	 * Shows the first-time notice only while the Launched flag in its own private preferences file
	 * is false. The flag is set and committed right after show(), not in the button handler, so
	 * the notice never returns until the app's data is cleared, even if it is never acknowledged.
	 */
	public static void showFirstTapjoyAdvertisement(Context root){
		SharedPreferences exOpe = root.getSharedPreferences("FirstTapjoyAdvertisement", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = exOpe.edit();
		boolean is_started = exOpe.getBoolean("Launched", false);

		if(!is_started){
			//ダイアログ生成
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(root);
			alertDialog.setTitle(root.getResources().getString(R.string.tapjoy_first_title));
			alertDialog.setMessage(root.getResources().getString(R.string.tapjoy_first_infomation));
			alertDialog.setNeutralButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.show();
			editor.putBoolean("Launched", true);
			editor.commit();
		}
	}



}
