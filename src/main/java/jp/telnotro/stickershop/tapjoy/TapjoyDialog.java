/*
 * Builds and shows full-screen translucent dialogs whose buttons lead to PremiumActivity or to
 * Tapjoy offers. A caller inflates one of two layouts with an init...Layout method and passes it
 * to initBuilderUseMenu with a dialog number, which creates a new Dialog, stores it in
 * builderTapjoyMenu, wires the buttons for that number and shows it. Click handlers dismiss
 * whatever dialog the field holds at click time, and the explain button of dialog 0 replaces it
 * with dialog 1. A static counter rotates the banner image level across dialogs in the process.
 */
package jp.telnotro.stickershop.tapjoy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tapjoy.TapjoyConnect;

import jp.telnotro.stickershop.PremiumActivity;
import jp.telnotro.stickershop.R;

public class TapjoyDialog {

	/**
	 * Overwritten by each initBuilderUseMenu call, so a handler dismisses the dialog stored when
	 * it is clicked, not necessarily the one it was wired in.
	 */
	private Dialog builderTapjoyMenu = null;

	private Button tapjoy_OK;
	private Button canncel_menu;

	private Button send_tapjoy_daialog;
	private Button send_premiumUsepage;
	private Button canncellation;

	private ImageView download_dialog_image;
	/**
	 * Activity used to inflate layouts, to look up parent views and to start PremiumActivity.
	 */
	private Activity root = null;

	public TapjoyDialog(Activity rootActivity) {

		root = rootActivity;
	}

	/**
	 * Numbers accepted by initBuilderUseMenu; any other number, 2 included, matches no case and
	 * leaves the buttons without listeners.
	 */
	private final int DIALOG_PREMIUM_OR_TAPJOY = 0;
	private final int DIALOG_EXPLAIN_TAPJOY = 1;
	private final int DIALOG_PREMIUM_OR_TAPJOY_THEN_EXXPIRATION = 3;

	/**
	 * Static, so the rotation carries on across TapjoyDialog instances, and only dialogs 0 and 3
	 * advance it.
	 */
	private static int separate_image = 0;

	public View initStampTapjoyDialogLayout() {
		LayoutInflater inflater = LayoutInflater.from(root);
		View layout =inflater.inflate(R.layout.regist_premium_or_tapjoy,(ViewGroup) root.findViewById(R.id.regist_premium_or_tapjoy_daialog_buckground));
		FrameLayout view = (FrameLayout) layout.findViewById(R.id.regist_premium_or_tapjoy_daialog_buckground);
		// Alpha 170 of 255 darkens the screen behind the content to about two thirds black.
		view.setBackgroundColor(Color.argb(170,0,0,0));

		return layout;
	}

	public View initStampExplainTapjoyDialogLayout() {
		LayoutInflater inflater = LayoutInflater.from(root);
		View layout =inflater.inflate(R.layout.explanation_tapjoy,(ViewGroup) root.findViewById(R.id.explanation_tapjoy_daialog_buckground));
		FrameLayout view = (FrameLayout) layout.findViewById(R.id.explanation_tapjoy_daialog_buckground);
		view.setBackgroundColor(Color.argb(170,0,0,0));
		return layout;
	}

	public void initBuilderUseMenu(View layout, int dialog_num) {
		// The translucent no-title theme lets the layout's own dimmed background fill the window
		// in place of a framed dialog.
		builderTapjoyMenu = new Dialog(root,android.R.style.Theme_Translucent_NoTitleBar);
		builderTapjoyMenu.setContentView(layout);
		// Buttons are looked up in the layout passed in, so it must match the number: 0 and 3 need
		// the premium-or-Tapjoy layout and 1 needs the explain layout.
		inittapjoyButton(layout, dialog_num);
		builderTapjoyMenu.show();
	}

	private void inittapjoyButton(View layout, int dialog_num) {
		switch (dialog_num) {

			case DIALOG_PREMIUM_OR_TAPJOY:

				// The counter is wrapped into 0 to 2 before use, so successive dialogs show levels
				// 1, 2, 3 and then 1 again as it runs 0, 1, 2, 3 and 3 % 3 sets it back to 0.
				separate_image = separate_image % 3;
                download_dialog_image = (ImageView) layout.findViewById(R.id.downloadDialogImage);
                switch(separate_image){
                	case 0:
                		download_dialog_image.setImageLevel(1);
                		break;
                	case 1:
                		download_dialog_image.setImageLevel(2);
                		break;
                	case 2:
                		download_dialog_image.setImageLevel(3);
                		break;
                	default:break;

                }
                separate_image = separate_image + 1;

				send_tapjoy_daialog = (Button) layout.findViewById(R.id.explain_tapjoy);
				send_tapjoy_daialog.setOnClickListener(new View.OnClickListener() {

							@SuppressLint("ShowToast")
                            @Override
							public void onClick(View v) {
									// The current dialog closes first, then the explain dialog
									// takes its place in builderTapjoyMenu, so the explain
									// dialog's buttons dismiss the new dialog.
									builderTapjoyMenu.dismiss();
									View view_OK = initStampExplainTapjoyDialogLayout();
									initBuilderUseMenu(view_OK, DIALOG_EXPLAIN_TAPJOY);
							}

						});

				send_premiumUsepage = (Button) layout.findViewById(R.id.resist_premium);
				send_premiumUsepage.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Opens PremiumActivity from the root activity before closing this
								// dialog.
								Intent intent = new Intent(root,PremiumActivity.class);
								root.startActivity(intent);
								builderTapjoyMenu.dismiss();
							}

						});
				canncellation = (Button) layout.findViewById(R.id.cancel_menu);
				canncellation.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								builderTapjoyMenu.dismiss();
							}

						});
				break;

			case DIALOG_EXPLAIN_TAPJOY:

				tapjoy_OK = (Button) layout.findViewById(R.id.ok_tapjoy);
				tapjoy_OK.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								
								TapjoyConnect.getTapjoyConnectInstance().showOffers(); //アイテム購入画面を表示する
								builderTapjoyMenu.dismiss();
							}

						});

				canncel_menu = (Button) layout.findViewById(R.id.cancel_tapjoy);
				canncel_menu.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								builderTapjoyMenu.dismiss();
							}

						});
				break;

			case DIALOG_PREMIUM_OR_TAPJOY_THEN_EXXPIRATION:

			// Same rotating banner as dialog 0, sharing the same counter.
			separate_image = separate_image % 3;
            download_dialog_image = (ImageView) layout.findViewById(R.id.downloadDialogImage);
            switch(separate_image){
            	case 0:
            		download_dialog_image.setImageLevel(1);
            		break;
            	case 1:
            		download_dialog_image.setImageLevel(2);
            		break;
            	case 2:
            		download_dialog_image.setImageLevel(3);
            		break;
            	default:break;

            }
            separate_image = separate_image + 1;

			send_tapjoy_daialog = (Button) layout.findViewById(R.id.explain_tapjoy);
			send_tapjoy_daialog.setOnClickListener(new View.OnClickListener() {

						@SuppressLint("ShowToast")
                        @Override
						public void onClick(View v) {

							/*Tapjoy告知画面を表示させる*/
							builderTapjoyMenu.dismiss();
							// Unlike dialog 0, this button opens the offers directly without the
							// explain dialog.
							TapjoyConnect.getTapjoyConnectInstance().showOffers();
						}

					});
			send_premiumUsepage = (Button) layout.findViewById(R.id.resist_premium);
			send_premiumUsepage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(root,PremiumActivity.class);
							root.startActivity(intent);
							builderTapjoyMenu.dismiss();

						}

					});
			canncellation = (Button) layout.findViewById(R.id.cancel_menu);
			// The cancel button is hidden, leaving only the Tapjoy and premium buttons in this
			// variant.
			canncellation.setVisibility(View.GONE);
			break;
		}
	}

}
