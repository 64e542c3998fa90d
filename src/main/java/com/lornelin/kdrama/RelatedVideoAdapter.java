/*
 * Shows a JSON array of related videos in a RecyclerView, drawing each row as a titled thumbnail,
 * or as a loading item when the row has a "footer" key. getItemViewType reads the row type from
 * the JSON and onCreateViewHolder inflates the matching holder. onBindViewHolder reads the title,
 * id and kind, loads the thumbnail with Glide and sets a click listener. What a click does depends
 * on which player activity the context is and on the row's kind.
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

/**
 * RecyclerView adapter used to display a list of
 * related videos
 */
public final class RelatedVideoAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These only need to differ, since onCreateViewHolder turns any type other than normalType
     * into a loading row.
     */
    private final int normalType;
    private final int footerType;
    /**
     * Held by reference, so changes to the host's array appear once the host calls a notify
     * method.
     */
    private JSONArray items;
    /**
     * Clicks act only when this is an ActivityDramaPlayer or an ActivityPlayer; it is also the
     * Glide and inflation context.
     */
    private Context context;


    public RelatedVideoAdapter(Context context, JSONArray items) {
        super();
        this.normalType = 1;
        this.footerType = 3;
        this.items = items;
        this.context = context;
    }


    @Override
    public final int getItemCount() {
        // A null array counts as an empty list.
        if (items == null) {
            return 0;
        } else {
            return items.length();
        }
    }


    @Override
    public final int getItemViewType(int position) {
        // Any read failure, such as a null array or a non-object entry, falls back to a normal
        // row, and the bind step then clears that row's click.
        try {
            JSONObject item = items.getJSONObject(position);
            // Example: an entry {"footer": true} maps to footerType; the value itself is never
            // read.
            if (item.has("footer") && item.opt("footer") != null) {
                return footerType;
            } else {
                return normalType;
            }
        } catch (Exception e) {
            return normalType;
        }
    }


    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            // Loading holders are left unbound. Any failure reading the row stops the bind
            // silently, so a recycled row keeps its previous content but loses its click.
            if (holder instanceof RelatedViewHolder) {
                RelatedViewHolder relatedHolder = (RelatedViewHolder) holder;
                JSONObject item = items.getJSONObject(position);

                JSONObject snippet = item.getJSONObject(StringKeys.keys[29]);
                final String title = snippet.getString(StringKeys.keys[20]);
                relatedHolder.title.setText(title);

                // Unlike the title, the id comes from an item-level object rather than from the
                // snippet; a missing key here throws into the catch below.
                final String id = item.getJSONObject
                        (StringKeys.keys[54]).
                        getString(StringKeys.keys[36]);

                JSONObject theThumbnails = snippet.getJSONObject(StringKeys.keys[37]);
                int size = theThumbnails.length();
                // the thumbnail suffix depends on how many sizes are available
                String thumbnailUrl;
                // Example: a thumbnails object with four entries gets the keys[34] suffix, five or
                // more get keys[33]; the URL is built from the id, and the JSON thumbnails are
                // only counted.
                if (size < 5) {
                    thumbnailUrl = StringKeys.keys[32] + id + StringKeys.keys[34];
                } else {
                    thumbnailUrl = StringKeys.keys[32] + id + StringKeys.keys[33];
                }

                // Decodes at 350 by 350 with a centre crop; DiskCacheStrategy.ALL keeps both the
                // fetched and the resized image on disk.
                Glide.with(context).load(thumbnailUrl)
                        .apply(new RequestOptions()
                                .override(350, 350).
                                        centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL))
                        .into(relatedHolder.thumbnail);


                // Read before the listener is set, so a row without this key shows its title and
                // image but ends with no click.
                final String kind = snippet.getString(StringKeys.keys[63]);
                relatedHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The extras reuse the JSON key names keys[54] and keys[20] for the id and
                        // title.
                        HashMap<String, String> bundle = new HashMap<>();
                        bundle.put(StringKeys.keys[54], id);
                        bundle.put(StringKeys.keys[20], title);


                        // In the drama player a keys[30] kind plays in place, and any other kind
                        // opens ActivityPlayer and finishes this activity with a fade; other hosts
                        // ignore the click.
                        if (context instanceof ActivityDramaPlayer) {
                            if (kind.equals(StringKeys.keys[30])) {
                                ((ActivityDramaPlayer) context).playEpisode(id);
                            } else {
                                AppUtils.getInstance().startActivityWithExtras
                                        (context, ActivityPlayer.class, bundle);
                                AppUtils.getInstance().finishWithFade(context);
                            }
                        } else if (context instanceof ActivityPlayer) {
                            // Mirror case: a keys[30] kind moves to ActivityDramaPlayer, other
                            // kinds reload the current player in place.
                            if (kind.equals(StringKeys.keys[30])) {
                                AppUtils.getInstance().startActivityWithExtras(context,
                                        ActivityDramaPlayer.class, bundle);
                                AppUtils.getInstance().finishWithFade(context);
                            } else {
                                ActivityPlayer player = (ActivityPlayer) context;
                                // An empty id is skipped; without a ready YouTube player the
                                // details and refresh still run, and any failure is swallowed.
                                if (id != null) {
                                    try {
                                        if (id.length() > 0){
                                            if(player.youTubePlayer != null) {
                                                player.youTubePlayer.loadVideo(id);
                                            }
                                            player.loadVideoDetails(id);
                                            player.refreshListener.onRefresh();
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            // A row that could not be bound must not play the video it showed before.
            holder.itemView.setOnClickListener(null);
        }
    }


    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent,
            int viewType
    ) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        if (viewType == normalType) {
            View itemView = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.related_video_item, parent, false);
            return new RelatedViewHolder(context, itemView);
        } else {
            View itemView = LayoutInflater.from(context).
                    inflate(R.layout.item_loading, parent, false);
            return new RelatedLoadingViewHolder(itemView);
        }
    }


    /**
     * View holder for the videos
     */
    private static final class RelatedViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnail;

        private TextView title;


        /**
         * Width comes from index 0 and height from index 1 of getGridSize, set once per holder, so
         * recycled rows keep the same box for the Glide crop.
         */
        private RelatedViewHolder(Context context, View view) {
            super(view);
            thumbnail = view.findViewById(R.id.iv_thumbnail);
            int[] size = AppUtils.getInstance().getGridSize
                    (context, 3, context.getResources().getDimensionPixelSize(R.dimen.size_3));
            thumbnail.getLayoutParams().width = size[0];
            thumbnail.getLayoutParams().height = size[1];
            title = view.findViewById(R.id.tv_title);
        }
    }


    /**
     * view holder used for the loading item
     */
    private static final class RelatedLoadingViewHolder extends RecyclerView.ViewHolder {

        private RelatedLoadingViewHolder(View view) {
            super(view);
        }
    }
}
