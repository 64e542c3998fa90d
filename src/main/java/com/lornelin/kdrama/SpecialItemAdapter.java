/*
 * Shows a JSON array of special videos in a RecyclerView as cards with a title, a publish date and
 * a thumbnail, or as a loading item for rows with a "footer" key. The type, create and bind steps
 * follow the usual adapter flow. A click works only when the context is ActivityHome. If the home
 * activity has an interstitial ad, the click only installs a close listener, and openPlayer runs
 * once that ad reports closed. Without an ad, openPlayer runs at once.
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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * adapter class for displaying a list of special videos
 * in RecyclerView
 */
public final class SpecialItemAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These only need to differ; onCreateViewHolder treats every value other than normalType as a
     * loading row.
     */
    private final int normalType;
    private final int footerType;
    /**
     * Must be ActivityHome for clicks to do anything; openPlayer also starts activities from it.
     */
    Context context;
    private JSONArray items;


    public SpecialItemAdapter(Context context, JSONArray items) {
        super();
        this.normalType = 1;
        this.footerType = 2;
        this.context = context;
        this.items = items;
    }


    /**
     *called when a card is clicked
     * @param videoId id of the video that the card represents
     */
    final void openPlayer(String videoId, String title) {
        // Always opens ActivityDramaPlayer, passing the id and title under the JSON key names
        // keys[54] and keys[20]; any failure is swallowed and the click does nothing.
        try {
            HashMap<String, String> bundle = new HashMap<>();
            bundle.put(StringKeys.keys[54], videoId);
            bundle.put(StringKeys.keys[20], title);
            AppUtils.getInstance().
                    startActivityWithExtras(context, ActivityDramaPlayer.class, bundle);
        } catch (Exception e) {
        }
    }

    @Override
    public final int getItemCount() {
        // A null array counts as an empty list.
        if (items != null) {
            return items.length();
        } else {
            return 0;
        }
    }

    @Override
    public final int getItemViewType(int position){
        // A read failure, such as a null array or a non-object entry, falls back to a normal row,
        // and the bind then clears that row's click.
        try {
            JSONObject item = items.getJSONObject(position);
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
        // Loading holders are left unbound. Any failure reading the row stops the bind silently,
        // so a recycled holder keeps what it showed before but loses its click.
        try {
            if (holder instanceof SpecialViewHolder) {
                SpecialViewHolder specialHolder = (SpecialViewHolder) holder;
                // The position argument, since the holder's adapter position is -1 while a data
                // set change is pending.
                JSONObject item = items.getJSONObject(position);

                JSONObject snippet = item.getJSONObject(StringKeys.keys[29]);
                final String title = snippet.getString(StringKeys.keys[20]);
                specialHolder.title.setText(title);

                // Concatenation turns an absent value into the text "null", so formatDateOnly
                // always receives a string.
                String publishedAt = snippet.opt(StringKeys.keys[51]) + "";
                specialHolder.date.setText(AppUtils.getInstance().
                        formatDateOnly(publishedAt));

                // Here the id sits inside the snippet, under keys[35] and then keys[36]; a missing
                // key throws into the catch below.
                final String id = snippet.getJSONObject(StringKeys.keys[35]).
                        getString(StringKeys.keys[36]);

                JSONObject theThumbnails = snippet.getJSONObject(StringKeys.keys[37]);
                int size = theThumbnails.length();
                // the thumbnail suffix depends on how many sizes are available
                String thumbnailUrl;
                // Example: three thumbnail entries give the keys[34] suffix, five or more give
                // keys[33]; the URL depends only on the id.
                if (size < 5) {
                    thumbnailUrl = StringKeys.keys[32] + id + StringKeys.keys[34];
                } else {
                    thumbnailUrl = StringKeys.keys[32] + id + StringKeys.keys[33];
                }

                // Decodes at 350 by 350 with a centre crop and caches both the source and the
                // resized image on disk.
                Glide.with(context).load(thumbnailUrl)
                        .apply(new RequestOptions()
                                .override(350, 350).
                                        centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL)
                        )
                        .into(specialHolder.thumbnail);

                specialHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Any other host makes the click a no-op.
                            if (context instanceof ActivityHome) {
                                InterstitialAd interstitialAd =
                                        ((ActivityHome) context).getInterstitialAd();
                                if(interstitialAd != null) {
                                    // setAdListener replaces the previous listener, so after
                                    // several clicks only the last card opens.
                                    // onInterstitialClosed runs before the player opens.
                                    interstitialAd.setAdListener(new AdListener() {
                                        @Override
                                        public void onAdClosed() {
                                            ((ActivityHome) context).onInterstitialClosed();
                                            openPlayer(id, title);
                                        }
                                    });
                                } else {
                                    openPlayer(id, title);
                                }
                            }
                        } catch (Exception e) {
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
    public final RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType
    ) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        if (viewType == normalType) {
            View itemView = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.fragment_special_item, parent, false);
            return new SpecialViewHolder(context, itemView);
        } else {
            View itemView = LayoutInflater.from(context).
                    inflate(R.layout.item_loading, parent, false);
            return new SpecialLoadingViewHolder(itemView);
        }
    }


    private static final class SpecialViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnail;

        private TextView title;

        private TextView date;

        /**
         * The thumbnail box is sized once per holder from getGridSize, width at index 0 and height
         * at index 1, so recycled cards keep it.
         */
        private SpecialViewHolder(Context context, View view) {
            super(view);
            thumbnail = view.findViewById(R.id.iv_thumbnail);
            int[] size = AppUtils.getInstance().getGridSize
                    (context, 2, context.getResources().getDimensionPixelSize(R.dimen.size_6));
            thumbnail.getLayoutParams().width = size[0];
            thumbnail.getLayoutParams().height = size[1];
            title = view.findViewById(R.id.tv_title);
            date = view.findViewById(R.id.tv_publish_date);
        }
    }


    private static final class SpecialLoadingViewHolder extends RecyclerView.ViewHolder {

        /**
         * Holds only the loading layout; onBindViewHolder never binds it.
         */
        private SpecialLoadingViewHolder(View view) {
            super(view);
        }
    }
}
