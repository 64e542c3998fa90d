/*
 * Lists search entries as text rows for ActivityHome, coloring each name by a flag and routing
 * taps back into that activity. onBindViewHolder reads the name and flag from each JSONObject and
 * installs three listeners: the icon fills the search box, the row runs a search, and a touch
 * first hides the keyboard. The context must be an ActivityHome, because every listener casts it.
 * Any binding exception is swallowed.
 */
package com.lornelin.kdrama;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornelin.kdrama.utilities.AppUtils;
import com.lornelin.kdrama.utilities.StringKeys;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private JSONArray items;

    public SearchResultAdapter(Context context, JSONArray items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public final int getItemCount() {
        // A null array gives an empty list.
        return items == null ? 0 : items.length();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            if (holder instanceof SearchViewHolder) {
                SearchViewHolder searchHolder = (SearchViewHolder) holder;
                
                JSONObject item = items.getJSONObject(position);

                // Concatenating with an empty string turns a missing name into the text "null"
                // instead of throwing.
                String name = item.opt(StringKeys.keys[62]) + "";

                String push = item.opt(StringKeys.keys[53]) + "";

                searchHolder.name.setText(name);

                // Only a flag that prints as "0", such as the integer 0 or the string "0", gets
                // the accent color; every other value, including a missing one that became "null",
                // is black.
                if (push.equals("0")) {
                    searchHolder.name.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                } else {
                    searchHolder.name.setTextColor(ContextCompat.getColor(context, R.color.black));
                }

                // The icon only copies the name into the search box; it does not run the search.
                searchHolder.pushIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ActivityHome)context).fillSearchText(name);
                    }
                });

                // A row tap searches for the name directly, passing true to search.
                searchHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ActivityHome)context).search(name, true);
                    }
                });

                // Hides the keyboard on touch-down and returns false so the event still reaches
                // the click listener.
                searchHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            AppUtils.getInstance().hideKeyboard((ActivityHome) context);
                        }

                        return false;
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * There is one view type, so every position gets a SearchViewHolder.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_home_search_item, parent, false);
        return new SearchViewHolder(view);
    }

    private static final class SearchViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private ImageView pushIcon;

        private SearchViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            pushIcon = (ImageView) itemView.findViewById(R.id.iv_push);
        }
    }
}
