/*
 * Posts one auto-cancelling status-bar notification whose tap opens the app's store listing
 * through an ACTION_VIEW intent.
 */
package jp.telnotro.stickershop.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.telnotro.stickershop.R;

/**
 * 評価ガイドのステータスバーへの通知を行うクラス。
 * 
 */
public class EvaluateGuideNotificationSetter {

	/** 評価ガイド通知を送る上で必要なContextオブジェクト */
	private Context mContext;

	public EvaluateGuideNotificationSetter(Context context) {
		mContext = context;
	}

	/**
	 * ステータスバーへの通知を登録するメソッド。
	 */
	@SuppressWarnings("deprecation")
	public void set() {
		NotificationManager notificationManager =
				(NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		// Uses the deprecated Notification constructor and setLatestEventInfo, hence the
		// suppression. The time shown is the moment set() runs.
		Notification notification = new Notification(
				R.drawable.ic_launcher, mContext.getString(R.string.app_name), System.currentTimeMillis());

		Uri googlePlayAccessUri = Uri.parse("https://play.google.com/store/apps/details?id=jp.telnotro.stickershop");
		Intent intent = new Intent(Intent.ACTION_VIEW, googlePlayAccessUri);
		// Request code 0 with no flags means a later call with an equal intent reuses the existing
		// PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

		notification.setLatestEventInfo(
				mContext,
				mContext.getString(R.string.notify_evaluate_guide_title),
				mContext.getString(R.string.notify_evaluate_guide_message),
				pendingIntent
				);

		// Auto-cancel removes the notification once it is tapped. Notification ID 0 makes each
		// set() call replace the previous notification instead of adding another.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(0, notification);
	}
}
