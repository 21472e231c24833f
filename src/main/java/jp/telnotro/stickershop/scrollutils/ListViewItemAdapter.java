/*
 * Renders each StampThumbnail as one list row whose ViewFlipper shows child 1 for a loading-more
 * placeholder, child 2 for a no-results row and child 0 for a real stamp, telling the placeholders
 * apart by comparing the item title with string resources. For real stamps the static
 * MainActivity.STATE decides whether a rank number is shown and which loader fetches the
 * thumbnail, and UserData membership decides whether a free or paid label appears. Rows are
 * recycled through a ViewHolder kept in the view tag, so the flipper child and background are set
 * again in every branch. Paging size and refresh loading are left to subclasses through
 * RefreshableArrayAdapter.
 */
package jp.telnotro.stickershop.scrollutils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.List;

import jp.telnotro.stickershop.MainActivity;
import jp.telnotro.stickershop.R;
import jp.telnotro.stickershop.data.StampThumbnail;
import jp.telnotro.stickershop.data.UserData;
import jp.telnotro.stickershop.util.ViewConsts;

public abstract class ListViewItemAdapter extends RefreshableArrayAdapter<StampThumbnail> {

    private LayoutInflater inflater;
    private final String TAG = "ListViewItemAdapter";

    public ListViewItemAdapter(Context context, List<StampThumbnail> objects) {
        super(context, 0, objects);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated without a parent and its child views are looked up once, while a
        // recycled row gets the same lookups back from its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_view_item, null);
            holder = new ViewHolder();
            holder.flipper = (ViewFlipper)convertView.findViewById(R.id.flipper);
            holder.rankingTextView = (TextView)convertView.findViewById(R.id.ranking_textview);
            holder.imageView = (ImageView)convertView.findViewById(R.id.play_image);
            holder.titleTextView = (TextView)convertView.findViewById(R.id.title);
            holder.makerTextView = (TextView)convertView.findViewById(R.id.maker);
            holder.priceTextView = (TextView)convertView.findViewById(R.id.price);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        StampThumbnail item = getItem(position);
        if (item != null) {
            // Placeholder rows are recognised only by their title text, so every item needs a
            // non-null title.
            if (item.getTitle().equals(getContext().getString(R.string.stamp_more_loading))) {
                holder.flipper.setDisplayedChild(1);
                holder.flipper.setBackgroundResource(R.drawable.bg_body_repeat);
            } else if (item.getTitle().equals(getContext().getString(R.string.stamp_search_no_result))) {
                holder.flipper.setDisplayedChild(2);
                holder.flipper.setBackgroundResource(R.drawable.bg_body_repeat);
                holder.flipper.setClickable(false);
                holder.flipper.setSelected(false);
            } else {
                if(MainActivity.STATE == ViewConsts.STATE_RANKING_FREE || MainActivity.STATE == ViewConsts.STATE_RANKING_PAID){
                    holder.rankingTextView.setVisibility(View.VISIBLE);
                    // Rank comes from the list position plus one, so the first row shows 1 and the
                    // thirtieth shows 30.
                    holder.rankingTextView.setText(String.valueOf(position + 1));
                } else{
                    holder.rankingTextView.setVisibility(View.GONE);
                }

                holder.flipper.setDisplayedChild(0);
                // Resource 0 clears the background a placeholder branch may have left on this
                // recycled view.
                holder.flipper.setBackgroundResource(0);
                // Records on the image view which row it was last bound for; each rebind
                // overwrites it.
                holder.imageView.setTag(position);

                // In these states each bind starts its own ImageDownloadTask, and in every other
                // state the thumbnail goes through HasImage.Util.
                if(MainActivity.STATE == ViewConsts.STATE_NEWARRIVALS ||
                        MainActivity.STATE == ViewConsts.STATE_RANKING_PAID ||
                        MainActivity.STATE == ViewConsts.STATE_RANKING_FREE ||
                        MainActivity.STATE == ViewConsts.STATE_SEARCH_CATEGORY ||
                        MainActivity.STATE == ViewConsts.STATE_SEARCH_CATEGORY_ONE ||
                        MainActivity.STATE == ViewConsts.STATE_SEARCH_CATEGORY_PACK ||
                        MainActivity.STATE == ViewConsts.STATE_SEARCH_CATEGORY_FEATURE ||
                        MainActivity.STATE == ViewConsts.STATE_SEARCH_WORD ||
                        MainActivity.STATE == ViewConsts.STATE_STAMP_DOWNLOAD_PACK ||
                        MainActivity.STATE == ViewConsts.STATE_STAMP_DOWNLOAD_BARA ||
                        MainActivity.STATE == ViewConsts.STATE_MYBOX_HISTORY ||
                        MainActivity.STATE == ViewConsts.STATE_FEATURE_ALL){
					String url = item.getThumbnailUrl();
					// A URL holding the dev_domain marker gets the marker swapped for a fixed host
					// before download, and a null URL is passed on unchanged.
					if (url != null && url.contains("dev_domain")) {
						url = url.replaceAll("dev_domain", "192.168.1.21:3000");
					}

					new ImageDownloadTask(holder.imageView,new ImageDownloadTask.MyImageDownloadHelper(MainActivity.loadingIcon, MainActivity.noImageIcon)).execute(url);
                } else {
                    HasImage.Util.setImage(getContext(), item.getThumbnailUrl(), holder.imageView, MainActivity.loadingIcon,MainActivity.noImageIcon);
                }

                holder.titleTextView.setText(item.getTitle());
                holder.makerTextView.setText(item.getAuthor());

                // Members get an empty price text, and non-members get the free label in light
                // blue or the paid label in red.
                if(!UserData.getInstance().isMember()) {
                    if (item.getIsFree()) {
                        holder.priceTextView.setText(getContext().getResources().getString(R.string.stamp_free));
                        holder.priceTextView.setTextColor(Color.rgb(102, 102, 255));
                    } else {
                        holder.priceTextView.setText(getContext().getResources().getString(R.string.stamp_pay));
                        holder.priceTextView.setTextColor(Color.rgb(204, 0, 51));
                    }
                }else{
                    // Cleared explicitly because a recycled row could still hold a label from an
                    // earlier non-member bind.
                    holder.priceTextView.setText("");
                }
            }
        }
        return convertView;
    }

    /**
     * Caches the row's child views so recycling skips repeated findViewById calls.
     */
    private static class ViewHolder {
        ViewFlipper flipper;
        TextView rankingTextView;
        ImageView imageView;
        TextView titleTextView;
        TextView makerTextView;
        TextView priceTextView;
    }
}
