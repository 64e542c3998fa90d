/*
 * Shows a JSON array of dramas as grid cells, each with a thumbnail and a title, and opens a
 * tapped drama in ActivityDramaList. onCreateViewHolder inflates a cell and sizes its thumbnail
 * for a two-column grid. onBindViewHolder reads the drama at the bound position, loads its image
 * with Glide, sets the title and attaches a click listener. The listener either calls openDrama at
 * once or hands that call to an AdListener on ActivityHome's interstitial. The array reference
 * passed to the constructor is kept, not copied, so later changes to it by the owner appear on the
 * next bind.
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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.lornelin.kdrama.utilities.AppUtils;
import com.lornelin.kdrama.utilities.StringKeys;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Binds dramas to grid cells. A click opens the drama only from ActivityHome, and waits for
 * onAdClosed when ActivityHome's getInterstitialAd() returns an object.
 */
public final class DramaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for Glide, for cell sizing and for the ActivityHome check on click; when it is any
     * other Context, taps do nothing.
     */
    Context context;
    private JSONArray dramas;

    /**
     * A null array is accepted: getItemCount then reports zero rows, so onBindViewHolder never
     * reads it.
     */
    public DramaAdapter(Context context, JSONArray dramas){
        this.context = context;
        this.dramas = dramas;
    }

    private static void logMessage(String message) {
        // Debug output is disabled.
    }

    /**
     * Passes the whole drama, serialised with toString, as one string extra under
     * StringKeys.keys[21]. Any failure to start the activity is swallowed, and the user stays on
     * the grid.
     */
    final void openDrama(JSONObject drama){
        try{
            HashMap<String, String> extras = new HashMap<>();
            extras.put(StringKeys.keys[21], drama.toString());
            AppUtils.getInstance().startActivityWithExtras(context, ActivityDramaList.class, extras);
        }catch (Exception e){
            logMessage(e.getMessage());
        }
    }


    @Override
    public int getItemCount() {
        // Null means no rows rather than an exception.
        if(dramas != null)
            return dramas.length();
        else
            return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try{
            if (holder instanceof DramaViewHolder) {
                DramaViewHolder itemHolder = (DramaViewHolder) holder;

                // The bind position, since getAdapterPosition() can be NO_POSITION (-1); any
                // exception while binding is caught and the row keeps its earlier content but
                // loses its click.
                final JSONObject drama = dramas.getJSONObject(position);

                // The URL joins four StringKeys entries with the drama's own field under keys[18];
                // getString throws when that field is missing, which sends the bind to the catch
                // below.
                String image = StringKeys.keys[0]+StringKeys.keys[1]+StringKeys.keys[3]+StringKeys.keys[19]+drama.getString(StringKeys.keys[18]);
                // The decoded image is fixed at 350 by 350 and centre-cropped, independent of the
                // on-screen size the view holder sets. DiskCacheStrategy.ALL keeps both the source
                // and the transformed image on disk.
                RequestOptions requestOptions = new RequestOptions()
                        .override(350, 350)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(context)
                    .load(image)
                    .apply(requestOptions)
                    .into(itemHolder.thumbnail);

                String title = drama.getString(StringKeys.keys[20]);
                itemHolder.title.setText(title);

                // The listener is replaced on every bind, so a recycled cell opens the drama it
                // now shows, which is captured as the final drama above.
                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if(context instanceof ActivityHome){
                                InterstitialAd mInterstitial = ((ActivityHome)context).getInterstitialAd();
                                // With no object from getInterstitialAd() the drama opens straight away.
                                if (mInterstitial != null) {
                                    // The drama opens once the interstitial is closed.
                                    mInterstitial.setAdListener(new AdListener() {
                                        // setAdListener replaces any earlier listener on the same
                                        // interstitial, so if several cells are tapped before it
                                        // closes, only the last one opens. ActivityHome is told of
                                        // the close before the drama opens.
                                        @Override
                                        public void onAdClosed() {
                                            ((ActivityHome)context).onInterstitialClosed();
                                            openDrama(drama);
                                        }
                                    });
                                }else
                                    openDrama(drama);
                            }
                        }catch (Exception e){
                            logMessage(e.getMessage());
                        }
                    }
                });

            }
        }catch (Exception e){
            logMessage(e.getMessage());
            // A row that could not be bound must not open the drama it showed before.
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the cell itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_drama_item, parent, false);
        // The adapter's context, not the parent's, is used for the grid size calculation.
        return new DramaViewHolder(context, view);
    }

    private static final class DramaViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnail;
        private TextView title;


        private DramaViewHolder(Context context, View v) {
            super(v);
            thumbnail = v.findViewById(R.id.iv_thumbnail);
            // The column count 2 matches the GridLayoutManager in DramaListFragment, and size_6 is
            // the spacing passed in; element 0 of the result is used as the width and element 1 as
            // the height.
            int[] sizes = AppUtils.getInstance().getGridSize(context, 2, context.getResources().getDimensionPixelSize(R.dimen.size_6));
            thumbnail.getLayoutParams().width = sizes[0];
            thumbnail.getLayoutParams().height = sizes[1];
            title = v.findViewById(R.id.tv_title);
        }


    }

}
