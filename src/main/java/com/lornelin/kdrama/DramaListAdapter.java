/*
 * Shows a list of drama entries in a RecyclerView, with a loading row for any entry carrying a
 * "footer" key. Each bound row reads a title, video id and episodes from a nested object, loads a
 * thumbnail through Glide and on click opens ActivityDramaPlayer. The extraData object given to
 * the constructor is shared by every row and sent as a string with each click, alongside that
 * row's id and title. It differs from DramaDisplayAdapter in where the id is read, in having no
 * date or type branch, and in its layout and size dimension.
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

public final class DramaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private JSONArray dramas;
    /**
     * One object for all rows, serialized only when a row is tapped, so changes made to it before
     * a tap are carried into the extras.
     */
    private JSONObject extraData;

    private final int VIEW_TYPE_ITEM = 1;
    private final int VIEW_TYPE_FOOTER = 2;

    public DramaListAdapter(Context context, JSONArray dramas, JSONObject extraData) {
        this.context = context;
        this.dramas = dramas;
        this.extraData = extraData;
    }

    @Override
    public final int getItemCount() {
        // Null dramas give an empty list instead of throwing.
        return dramas != null ? dramas.length() : 0;
    }

    @Override
    public final int getItemViewType(int position) {
        // An entry with a footer key is the loading row; a bad position or non-object entry throws
        // and falls back to an ordinary item.
        try {
            JSONObject dramaData = dramas.getJSONObject(position);
            return dramaData.has("footer") && dramaData.opt("footer") != null ? VIEW_TYPE_FOOTER : VIEW_TYPE_ITEM;
        } catch (Exception e) {
        }

        return VIEW_TYPE_ITEM;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            if (holder instanceof DramaViewHolder) {
                DramaViewHolder dramaHolder = (DramaViewHolder) holder;

                // Drama Video Item Data
                JSONObject dramaData = this.dramas.getJSONObject(position).getJSONObject(StringKeys.keys[29]);

                // Drama Name
                final String title = dramaData.getString(StringKeys.keys[20]);
                // A missing title, video or episodes key throws before the listener is set, and
                // the catch clears the listener instead.
                dramaHolder.title.setText(title);

                // Get Drama ID
                JSONObject video = dramaData.getJSONObject(StringKeys.keys[35]);
                // Unlike DramaDisplayAdapter, the id sits in a video object inside the nested
                // data, under the key at index 36.
                final String id = video.getString(StringKeys.keys[36]);

                // Drama Episodes
                JSONObject episodes = dramaData.getJSONObject(StringKeys.keys[37]);

                // Drama Thumbnail url
                String thumbnail = StringKeys.keys[32] + id + (episodes.length() < 5 ? StringKeys.keys[34] : StringKeys.keys[33]);

                // load thumbnail into the view
                loadThumbnail(context, dramaHolder.thumbnail, thumbnail);

                // Drama Item Click
                dramaHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, String> extras = new HashMap<>();
                        // toString runs at tap time, so the extra reflects extraData as it is
                        // then, not at bind time.
                        extras.put(StringKeys.keys[38], extraData.toString());
                        extras.put(StringKeys.keys[54], id);
                        extras.put(StringKeys.keys[20], title);

                        // Every row opens the same activity; there is no type check here.
                        AppUtils.getInstance().startActivityWithExtras(context, ActivityDramaPlayer.class, extras);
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
        // Item rows use the parent's context and the loading row the adapter's; neither is
        // attached to parent on inflation.
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_drama_list_item, parent, false);
            return new DramaViewHolder(context, view);
        }

        View view = LayoutInflater.from(context).inflate(R.layout.item_loading, parent, false);
        return new LoadingViewHolder(view);
    }

    /**
     * The URL is keys[32] + id + keys[34] when episodes has fewer than 5 keys (3 keys gives
     * keys[34]) and keys[33] otherwise. Glide scales to 350 by 350 pixels, center-crops and caches
     * both source and result on disk.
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

    private static final class LoadingViewHolder extends RecyclerView.ViewHolder {
        private LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static final class DramaViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView title;

        /**
         * Sizes the thumbnail once per holder from AppUtils.getGridSize with 2 and the size_6
         * dimension, the returned pair applied as width then height.
         */
        private DramaViewHolder(Context context, View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.iv_thumbnail);

            int[] size = AppUtils.getInstance().getGridSize(context, 2, context.getResources().getDimensionPixelSize(R.dimen.size_6));

            thumbnail.getLayoutParams().width = size[0];
            thumbnail.getLayoutParams().height = size[1];

            title = (TextView) itemView.findViewById(R.id.tv_title);
        }
    }
}
