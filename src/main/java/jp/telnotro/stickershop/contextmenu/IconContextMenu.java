/*
 * Builds a titled chooser dialog over a list of icon-and-label rows. addItem appends rows to one
 * adapter, and createMenu hands that adapter to an AlertDialog. A tap maps the row position back
 * to that row's menu id for the listener, and dismissing the dialog makes the parent activity drop
 * the dialog it keeps under dialogId.
 */
package jp.telnotro.stickershop.contextmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * A chooser dialog with one row per item, each an icon and a label; a tap reports the row's menu
 * id.
 */
public class IconContextMenu {

	private Activity parentActivity;

	/**
	 * Must match the id the activity shows this dialog under, since removeDialog uses it.
	 */
	private int dialogId;

	private ArrayAdapter<MenuItem> menuAdapter;

	private IconContextMenuOnClickListener clickHandler;

	public interface IconContextMenuOnClickListener {
		void onClick(int menuId);
	}

	public IconContextMenu(Activity parent, int id) {
		this.parentActivity = parent;
		this.dialogId = id;
		this.menuAdapter = new ArrayAdapter<MenuItem>(parent, android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The row layout is a single TextView, which is why this cast holds.
				TextView textView = (TextView) super.getView(position, convertView, parent);
				MenuItem item = getItem(position);
				// The label is set here because MenuItem has no toString, so the text from
				// super.getView would not be the label.
				textView.setText(item.text);
				if (item.icon != null) {
					// setCompoundDrawables draws nothing without bounds, and 48 by 48 is in
					// pixels; a null icon gives a row with text only.
					item.icon.setBounds(0, 0, 48, 48);
				}
				textView.setCompoundDrawables(item.icon, null, null, null);
				textView.setCompoundDrawablePadding(8);
				return textView;
			}
		};
	}

	public void addItem(Resources res, String title, Drawable icon, int menuId) {
		menuAdapter.add(new MenuItem(title, icon, menuId));
	}

	public void setOnClickListener(IconContextMenuOnClickListener listener) {
		clickHandler = listener;
	}

	public Dialog createMenu(String menuItitle) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setTitle(menuItitle);
		builder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (clickHandler != null) {
					// which is the tapped row's position, so tapping the third added item yields
					// the menu id it was added with.
					clickHandler.onClick(menuAdapter.getItem(which).menuId);
				}
			}
		});
		AlertDialog dialog = builder.create();
		// showDialog keeps a created dialog; removing it on dismiss makes the next share build
		// its chooser anew from the current menu.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				parentActivity.removeDialog(dialogId);
			}
		});
		return dialog;
	}

	private static class MenuItem {
		final String text;
		final Drawable icon;
		final int menuId;

		MenuItem(String text, Drawable icon, int menuId) {
			this.text = text;
			this.icon = icon;
			this.menuId = menuId;
		}
	}
}
