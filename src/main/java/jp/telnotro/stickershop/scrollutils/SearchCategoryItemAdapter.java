/*
 * Shows each Category as a text-only row and fills only the title view with the category name.
 * Each row view is inflated once, then recycled with its looked-up text views cached in a
 * ViewHolder that is stored as the view tag.
 */
package jp.telnotro.stickershop.scrollutils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import jp.telnotro.stickershop.R;
import jp.telnotro.stickershop.data.Category;

public abstract class SearchCategoryItemAdapter extends RefreshableArrayAdapter<Category> {

    private LayoutInflater inflater;
    private final String TAG = "SearchCategoryItemAdapter";

    public SearchCategoryItemAdapter(Context context, List<Category> objects) {
        super(context, 0, objects);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only new rows inflate the layout and look up their views, and recycled rows read the
        // holder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_view_item_noimage, null);
            holder = new ViewHolder();
            holder.titleTextView = (TextView)convertView.findViewById(R.id.noimage_title);
            holder.makerTextView = (TextView)convertView.findViewById(R.id.noimage_maker);
            holder.priceTextView = (TextView)convertView.findViewById(R.id.noimage_price);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        Category item = getItem(position);
        // A null item leaves the title untouched, so a recycled row keeps the name it showed
        // before.
        if (item != null) {
            holder.titleTextView.setText(item.getCategoryName());
        }
        return convertView;
    }

    private static class ViewHolder {
        TextView titleTextView;
        TextView makerTextView;
        TextView priceTextView;
    }
}
