package jp.telnotro.stickershop.scrollutils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Runs download in the background and hands its result to setResult on the UI thread. An
 * exception thrown by download goes to onError instead.
 */
public abstract class DownloadTask<P, R> extends AsyncTask<P, Void, R> {

	protected Context context;

	protected String title;

	private Exception error;

	public DownloadTask(Context context, String title) {
		this.context = context;
		this.title = title;
	}

	public abstract R download(P... params) throws Exception;

	public abstract void setResult(R result);

	protected void onError(Exception e) {
		Log.e("DownloadTask", "Exception e : " + e);
	}

	@Override
	protected R doInBackground(P... params) {
		try {
			return download(params);
		} catch (Exception e) {
			// Kept for onPostExecute on the UI thread; AsyncTask makes fields set here visible
			// there.
			error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(R result) {
		// A download that returns null without throwing still reaches setResult, with null.
		if (error == null) {
			setResult(result);
		} else {
			onError(error);
		}
	}

	/**
	 * Shows a progress dialog with the title while the download runs, and an error dialog when
	 * it fails.
	 */
	public static abstract class DefaultDawnloadTask<P, R> extends DownloadTask<P, R> {

		private ProgressDialog dialog;

		public DefaultDawnloadTask(Context context, String title) {
			super(context, title);
		}

		@Override
		protected void onPreExecute() {
			// Not cancelable, so the user cannot close it while the download runs.
			dialog = new ProgressDialog(context);
			dialog.setMessage(title);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected void onPostExecute(R result) {
			// Closed before the result is handed on, so setResult or the error dialog runs with no
			// progress dialog open.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onError(Exception e) {
			super.onError(e);
			new AlertDialog.Builder(context)
					.setTitle(jp.telnotro.stickershop.R.string.error_dialog_title_system)
					.setMessage(jp.telnotro.stickershop.R.string.error_dialog_title_system_body)
					.setPositiveButton(android.R.string.ok, null)
					.show();
		}
	}
}
