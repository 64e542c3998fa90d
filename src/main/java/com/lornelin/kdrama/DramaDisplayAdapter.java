/*
 * Binds a JSONArray of drama entries to a RecyclerView grid, where each entry renders either as a
 * thumbnail card with title and publish date or, when it has a "footer" key, as a loading row.
 * getItemViewType picks the type per position, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder reads nested fields through keys from StringKeys.keys, builds the thumbnail
 * URL for Glide and sets a click that opens one of two player activities. The constructor keeps
 * the array by reference and every bind reads from it, so changes to it appear only once the
 * adapter is notified.
 */
package com.lornelin.kdrama;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lornelin.kdrama.utilities.AppUtils;
import com.lornelin.kdrama.utilities.StringKeys;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DramaDisplayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private JSONArray items;

    /**
     * View type codes returned by getItemViewType; onCreateViewHolder treats any value other than
     * VIEW_TYPE_ITEM as the loading row.
     */
    private final int VIEW_TYPE_ITEM = 1;
    private final int VIEW_TYPE_FOOTER = 2;

    public DramaDisplayAdapter(Context context, JSONArray items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public final int getItemCount() {
        // A null array gives zero rows instead of throwing.
        return items == null ? 0 : items.length();
    }

    @Override
    public final int getItemViewType(int position) {
        // An entry with a footer key becomes the loading row; an out-of-range position or a
        // non-object entry throws, and the catch falls back to an ordinary item.
        try {
            JSONObject temp = items.getJSONObject(position);
            return temp.has("footer") && temp.opt("footer") != null ? VIEW_TYPE_FOOTER : VIEW_TYPE_ITEM;
        } catch (Exception e) {
        }

        return VIEW_TYPE_ITEM;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            if (holder instanceof DisplayViewHolder) {
                DisplayViewHolder displayHolder = (DisplayViewHolder) holder;

                // Reads by the bind position.
                JSONObject item = items.getJSONObject(position);

                // Title, date, episodes and type all come from this nested object, while the id
                // comes from a sibling object of the entry; getString and getJSONObject throw on a
                // missing key, which lands in the catch.
                JSONObject data = item.getJSONObject(StringKeys.keys[29]);

                // Drama Name
                final String title = data.getString(StringKeys.keys[20]);
                displayHolder.title.setText(title);

                // Publishing date
                String publishedAt = data.opt(StringKeys.keys[51]) + "";
                // opt returns null for a missing key, so the concatenation hands formatDateOnly
                // the text "null" rather than throwing.
                displayHolder.publishDate.setText(AppUtils.getInstance().formatDateOnly(publishedAt));

                // Get Drama ID
                JSONObject idObject = item.getJSONObject(StringKeys.keys[54]);
                // The id is used both in the thumbnail URL and as the extra passed to the player.
                final String id = idObject.getString(StringKeys.keys[36]);

                // Drama Episodes
                JSONObject episodes = data.getJSONObject(StringKeys.keys[37]);

                // Drama Thumbnail url
                String thumbnail = StringKeys.keys[32] + id + (episodes.length() < 5 ? StringKeys.keys[34] : StringKeys.keys[33]);

                // load thumbnail into the view
                loadThumbnail(context, displayHolder.thumbnail, thumbnail);

                // Drama Item Click
                final String type = data.getString(StringKeys.keys[63]);

                // The listener captures this bind's title, id and type as final values, and each
                // bind replaces the previous listener, so a recycled row opens what it now shows.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, String> extras = new HashMap<>();
                        extras.put(StringKeys.keys[54], id);
                        extras.put(StringKeys.keys[20], title);

                        // Only a type equal to keys[30] opens ActivityDramaPlayer; every other
                        // type opens ActivityPlayer with the same two extras.
                        if (type.equals(StringKeys.keys[30])) {
                            AppUtils.getInstance().startActivityWithExtras(context, ActivityDramaPlayer.class, extras);
                        } else {
                            AppUtils.getInstance().startActivityWithExtras(context, ActivityPlayer.class, extras);
                        }
                    }
                });
            }
        } catch (Exception e) {
            // A row that could not be bound must not open the video it showed before.
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Item rows inflate with the parent's context and the loading row with the adapter's;
        // passing false attaches neither to parent, which is used only for layout params.
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_home_search_display_item, parent, false);
            return new DisplayViewHolder(context, view);
        }

        View view = LayoutInflater.from(context).inflate(R.layout.item_loading, parent, false);
        return new LoadingViewHolder(view);
    }

    /**
     * Callers build the URL as keys[32] + id + a suffix chosen by episode count: an episodes
     * object with 4 keys takes keys[34], one with 5 or more takes keys[33]. Glide decodes to 350
     * by 350 pixels, center-crops, and DiskCacheStrategy.ALL caches both the source and the
     * transformed image.
     */
    private void loadThumbnail(Context context, ImageView imageView, String thumbnail) {
        // Load the thumbnail url into the image view with Glide.
        Glide.with(context).load(thumbnail).apply(
                new RequestOptions()
                        .override(350, 350)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
        ).into(imageView);
    }

    /**
     * Holds the loading layout with nothing to bind; onBindViewHolder skips it because it is not a
     * DisplayViewHolder.
     */
    private static final class LoadingViewHolder extends RecyclerView.ViewHolder {
        private LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static final class DisplayViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView title;
        private TextView publishDate;

        /**
         * Sizes the thumbnail once per holder from AppUtils.getGridSize with 2 and the size_3
         * dimension, applying the returned pair as width then height, so recycled rows keep that
         * size.
         */
        private DisplayViewHolder(Context context, View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.iv_thumbnail);

            int[] size = AppUtils.getInstance().getGridSize(context, 2, context.getResources().getDimensionPixelSize(R.dimen.size_3));

            thumbnail.getLayoutParams().width = size[0];
            thumbnail.getLayoutParams().height = size[1];

            title = (TextView) itemView.findViewById(R.id.tv_title);
            publishDate = (TextView) itemView.findViewById(R.id.tv_publish_date);
        }
    }
}
