/*
 * Plays one YouTube video chosen by the intent extras. It shows that video's title, views, publish
 * date, likes and dislikes, and lists videos fetched for the same id in a three-column grid that
 * pages in more entries as the user scrolls. onCreate reads the id and title, starts the player
 * fragment, requests details through loadVideoDetails, then builds the grid and calls
 * refreshVideos for the first page. Each request is a Volley GET whose URL joins fixed strings
 * from StringKeys.keys with the video id, the page token and userKey. The fields videos,
 * nextPageToken, reachedEnd and loadingMore are shared by the first-page load, the scroll listener
 * and pull-to-refresh, and each change to videos is followed by a new adapter or a notify call.
 */
package com.lornelin.kdrama;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.lornelin.kdrama.utilities.AppUtils;
import com.lornelin.kdrama.utilities.ShareHelper;
import com.lornelin.kdrama.utilities.SpacingDecoration;
import com.lornelin.kdrama.utilities.StringKeys;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own player callback: initialize in onCreate reports back here, and
 * onInitializationSuccess registers this for player state changes.
 */
public class ActivityPlayer extends ActivityController implements YouTubePlayer.PlayerStateChangeListener,
        YouTubePlayer.OnInitializedListener {
    SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    /**
     * Recreated by updateAdapter after each full load; paging only notifies the instance already
     * installed.
     */
    RelatedVideoAdapter adapter;
    /**
     * The list the grid shows. A full load replaces it with a new array, while paging appends to
     * the existing one and adds or removes a footer entry at its end.
     */
    JSONArray videos;
    String videoId;
    private String videoTitle;
    /**
     * Set only once a fresh, not restored, player has loaded the video; onDestroy releases and
     * clears it.
     */
    YouTubePlayer youTubePlayer;

    /**
     * An empty token adds nothing to the URL and so requests the first page; each list response
     * carrying the keys[27] field replaces it, so the next request asks for the page after.
     */
    String nextPageToken = "";
    /**
     * reachedEnd turns true when a response lacks the keys[27] field and stops paging until
     * pull-to-refresh resets it. loadingMore stays true from the moment a footer is added until
     * that page's request finishes, so a burst of scroll events starts only one request.
     */
    boolean reachedEnd, loadingMore;
    /**
     * Grid state captured by the scroll listener at its last check.
     */
    int visibleCount, totalItemCount, firstVisibleItem;

    /**
     * Key appended to each request URL; while it is null or empty, the next request reads it from
     * AppUtils.getStoredFieldOne and stores it here.
     */
    String userKey;

    /**
     * Reloads the video list from the first page on pull-to-refresh.
     */
    final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Clearing the token makes the next URL ask for the first page, and clearing
            // reachedEnd lets scrolling page again once the list has been replaced.
            nextPageToken = "";
            reachedEnd = false;
            refreshVideos();
        }
    };

    /**
     * {@inheritDoc}.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        // Get intent data
        try {
            // A null map leaves videoId and videoTitle null; any exception here is ignored so the
            // rest of the screen still sets up.
            HashMap<String, String> mapExtra = AppUtils.getInstance().getMapExtra(getIntent());
            if (mapExtra != null) {
                videoId = mapExtra.get(StringKeys.keys[54]);
                videoTitle = mapExtra.get(StringKeys.keys[20]);
            }
        } catch (Exception e) {
        }

        // Show the video player
        try {
            YouTubePlayerSupportFragment playerFragment =
                    (YouTubePlayerSupportFragment) getSupportFragmentManager().findFragmentById(R.id.player);
            // On a fresh create userKey has not been filled yet, so the stored key is read here
            // without being cached in userKey.
            String key = userKey != null && userKey.length() != 0 ? userKey
                    : AppUtils.getInstance().getStoredFieldOne(this);
            // If R.id.player holds no fragment, or the key is empty, this call throws, the player
            // is never started, and the rest of onCreate still runs.
            playerFragment.initialize(key, this);
        } catch (Exception e) {
        }

        // Load video details
        loadVideoDetails(videoId);

        // Prepare view
        try {
            // Three columns; the span lookup below decides how many of them each item takes.
            layoutManager = new GridLayoutManager(this, 3);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // The adapter's view type is used directly as the span size, so a type of 3
                    // fills a whole row and 1 takes one column; view types must therefore lie
                    // between 1 and 3.
                    return adapter.getItemViewType(position);
                }
            });
            SpacingDecoration itemDecoration = new SpacingDecoration(this);
            recyclerView = (RecyclerView) findViewById(R.id.recycler);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(itemDecoration);

            swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);
            swipeRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.grey);
            swipeRefresh.setOnRefreshListener(refreshListener);

            // An adapter is installed before any response arrives; refreshVideos replaces it once
            // the first page is parsed.
            updateAdapter();
            refreshVideos();
        } catch (Exception e) {
        }

        // Update share button listener
        try {
            // The shared text is the keys[57] string followed by videoId as it stands at click
            // time.
            findViewById(R.id.iv_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.getInstance().addPressEffect(view);
                    // Share the current video
                    ShareHelper.getInstance().shareText(ActivityPlayer.this,
                            StringKeys.keys[57] + videoId);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Update the adapter of the recycler view.
     */
    private void updateAdapter() {
        try {
            // Builds a fresh adapter over the current videos array. It is called after the array
            // has been replaced outright, while paging only notifies the existing adapter.
            adapter = new RelatedVideoAdapter(this, videos);
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
        }
    }

    private void refreshVideos() {
        try {
            // The work is posted to the SwipeRefreshLayout's message queue, so it runs on the UI
            // thread after the current call returns, and the URL reads nextPageToken and userKey
            // at that moment.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    // Besides showing the spinner, this blocks paging, because the scroll check
                    // requires that no refresh is running.
                    swipeRefresh.setRefreshing(true);

                    // The URL is built in this order: keys[58], page token, keys[59], video id,
                    // keys[60], key.
                    StringBuilder url = new StringBuilder();
                    url.append(StringKeys.keys[58]);
                    url.append(nextPageToken);
                    url.append(StringKeys.keys[59]);
                    url.append(videoId);
                    url.append(StringKeys.keys[60]);
                    // When no key is cached yet, the assignment inside the expression stores the
                    // stored key in userKey, so later URLs reuse it.
                    url.append(userKey != null && userKey.length() != 0 ? userKey :
                            (userKey = AppUtils.getInstance().getStoredFieldOne(ActivityPlayer.this)));

                    // Request a string response from the provided URL.
                    StringRequest stringRequest = new StringRequest(Request.Method.GET,
                            url.toString(), new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // A null or empty body gives an empty list and leaves
                                // nextPageToken and reachedEnd unchanged.
                                if (response != null && response.length() > 0) {
                                    JSONObject jsonResponse = new JSONObject(response);

                                    if (jsonResponse.has(StringKeys.keys[27])) {
                                        nextPageToken = jsonResponse.getString(StringKeys.keys[27]);
                                    } else {
                                        reachedEnd = true;
                                    }

                                    // Replacing the array outright is what lets a late page
                                    // response see, by identity, that its list is stale.
                                    videos = jsonResponse.getJSONArray(StringKeys.keys[28]);
                                } else {
                                    videos = new JSONArray();
                                }

                                // The new adapter is installed over the new array before the
                                // scroll listener is attached to it.
                                updateAdapter();

                                // The listener of an earlier load would page into this list too.
                                recyclerView.clearOnScrollListeners();
                                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                        try {
                                            if (dy > 0) { //check for scroll down
                                                // Paging waits while an earlier page is in flight or
                                                // a refresh spinner runs, and stops once the last
                                                // page has arrived.
                                                if (!reachedEnd && !loadingMore && !swipeRefresh.isRefreshing()) {
                                                    visibleCount = layoutManager.getChildCount();
                                                    totalItemCount = layoutManager.getItemCount();
                                                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                                                    // Triggers when the last item is on screen. For
                                                    // example, with 12 items, first visible position 6
                                                    // and 6 children shown, 6 + 6 >= 12 starts a load;
                                                    // with first visible position 3, 3 + 6 = 9 does not.
                                                    if (visibleCount + firstVisibleItem >= totalItemCount) {
                                                        loadingMore = true;
                                                        // A refresh replaces videos; this page belongs to pageVideos.
                                                        final JSONArray pageVideos = videos;

                                                        // Add footer for paging
                                                        videos.put(new JSONObject().put("footer", "1"));
                                                        // The footer is the last element, so its index is
                                                        // length - 1; it is taken off again before the new
                                                        // items are appended.
                                                        adapter.notifyItemInserted(videos.length() - 1);


                                                        StringBuilder url = new StringBuilder();
                                                        url.append(StringKeys.keys[58]);
                                                        // Uses the token from the last response, so this
                                                        // request fetches the page after the ones already
                                                        // shown.
                                                        url.append(nextPageToken);
                                                        url.append(StringKeys.keys[59]);
                                                        url.append(videoId);
                                                        url.append(StringKeys.keys[60]);
                                                        url.append(userKey != null && userKey.length() != 0 ? userKey :
                                                                (userKey = AppUtils.getInstance().getStoredFieldOne(ActivityPlayer.this)));

                                                        // Request a string response from the provided URL.
                                                        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                                                                url.toString(), new Response.Listener<String>() {
                                                            @Override
                                                            public void onResponse(String response) {
                                                                try {
                                                                    // A page for a list that a refresh has replaced is dropped.
                                                                    if (pageVideos != videos) {
                                                                        return;
                                                                    }
                                                                    // Remove the paging footer
                                                                    videos.remove(videos.length() - 1);
                                                                    // An empty body only removes the footer; the token
                                                                    // and the end flag keep their values.
                                                                    if (response != null && response.length() > 0) {
                                                                        JSONObject jsonResponse = new JSONObject(response);

                                                                        if (jsonResponse.has(StringKeys.keys[27])) {
                                                                            nextPageToken = jsonResponse.getString(StringKeys.keys[27]);
                                                                        } else {
                                                                            reachedEnd = true;
                                                                        }

                                                                        // Items are appended one by one to the array the
                                                                        // current adapter already holds, so the notify call
                                                                        // in the finally block is enough to show them.
                                                                        JSONArray tempVideos = jsonResponse.getJSONArray(StringKeys.keys[28]);

                                                                        // Add response object to list
                                                                        for (int i = 0; i < tempVideos.length(); i++)
                                                                            videos.put(tempVideos.getJSONObject(i));
                                                                    }
                                                                } catch (Exception e) {
                                                                } finally {
                                                                    // The finally block also runs after the early return
                                                                    // for a stale list, so loadingMore is cleared on
                                                                    // each path through onResponse.
                                                                    loadingMore = false;
                                                                    adapter.notifyDataSetChanged();
                                                                }
                                                            }
                                                        }, new Response.ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {
                                                                // Drop the footer so that a later scroll can try again.
                                                                if (pageVideos == videos) {
                                                                    videos.remove(videos.length() - 1);
                                                                }
                                                                loadingMore = false;
                                                                adapter.notifyDataSetChanged();
                                                            }
                                                        }) {
                                                            @Override
                                                            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                                                                try {
                                                                    // The body is decoded as UTF-8 whatever charset the
                                                                    // headers give; a decoding failure goes to the error
                                                                    // listener as a ParseError.
                                                                    String utf8String = new String(response.data, "UTF-8");
                                                                    return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
                                                                } catch (Exception e) {
                                                                    return Response.error(new ParseError(e));
                                                                }
                                                            }
                                                        };

                                                        // Add the request to the RequestQueue.
                                                        AppController.getInstance().addToRequestQueue(stringRequest, "");
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                });

                                // On success the spinner is cleared only after the new adapter is installed.
                                swipeRefresh.setRefreshing(false);
                                // Show empty message
                                try {
                                    ((TextView) findViewById(R.id.tv_empty)).setVisibility(videos == null ||
                                            videos.length() == 0 ? View.VISIBLE : View.GONE);
                                } catch (Exception e) {
                                }
                            } catch (Exception e) {
                                // A parse or view failure still stops the spinner, so neither
                                // pull-to-refresh nor paging stays blocked by it.
                                swipeRefresh.setRefreshing(false);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network error the previous list stays in place, and the empty
                            // message appears only if that list has no items.
                            swipeRefresh.setRefreshing(false);
                            // Show empty message
                            try {
                                ((TextView) findViewById(R.id.tv_empty)).setVisibility(videos == null ||
                                        videos.length() == 0 ? View.VISIBLE : View.GONE);
                            } catch (Exception e) {
                            }
                        }
                    }) {
                        @Override
                        protected Response<String> parseNetworkResponse(NetworkResponse response) {
                            try {
                                String utf8String = new String(response.data, "UTF-8");
                                return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
                            } catch (Exception e) {
                                return Response.error(new ParseError(e));
                            }
                        }
                    };

                    // Add the request to the RequestQueue.
                    AppController.getInstance().addToRequestQueue(stringRequest, "");
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Stores the id and shows the intent title at once, then requests the details for that id.
     * When the details arrive, the title and the view, date, like and dislike views are filled
     * from the first returned item.
     */
    final void loadVideoDetails(String videoId) {
        try {
            this.videoId = videoId;

            // Set title
            ((TextView) findViewById(R.id.tv_title)).setText(videoTitle);

            // The views are looked up before the request so the response listener can use them as
            // final locals.
            final TextView tvViewCount, tvPublishDate;
            final TextView tvLikeCount, tvDislikeCount;

            tvViewCount = (TextView) findViewById(R.id.tv_view);
            tvPublishDate = (TextView) findViewById(R.id.tv_publish_date);

            tvLikeCount = (TextView) findViewById(R.id.tv_like);
            tvDislikeCount = (TextView) findViewById(R.id.tv_dislike);

            StringBuilder url = new StringBuilder();
            url.append(StringKeys.keys[45]);
            url.append(videoId);
            url.append(StringKeys.keys[46]);
            url.append(userKey != null && userKey.length() != 0 ? userKey :
                    (userKey = AppUtils.getInstance().getStoredFieldOne(this)));

            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    url.toString(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // A null response or any JSON or format failure leaves every view as it was
                    // before the request.
                    if (response != null)
                        try {
                            if (response.length() > 0) {
                                // Extract response
                                JSONObject jsonResponse = new JSONObject(response);

                                // Only the first element of the keys[28] array is read; an empty
                                // array throws and nothing is updated.
                                JSONObject item = jsonResponse.getJSONArray(StringKeys.keys[28]).getJSONObject(0);

                                JSONObject publishInfo = item.getJSONObject(StringKeys.keys[29]);
                                JSONObject counts = item.getJSONObject(StringKeys.keys[47]);

                                String viewCount = counts.getString(StringKeys.keys[48]);
                                String likeCount = counts.getString(StringKeys.keys[49]);
                                String dislikeCount = counts.getString(StringKeys.keys[50]);
                                // Unlike the getString calls, opt does not throw when the field is
                                // missing, and the concatenation turns whatever it returns into a
                                // string.
                                String publishDate = "" + publishInfo.opt(StringKeys.keys[51]);

                                // The like and dislike counts must be whole numbers. A missing or
                                // non-numeric value throws NumberFormatException here, and because
                                // the setText calls come after, none of the five views are
                                // updated.
                                long like = Long.parseLong(likeCount);
                                long dislike = Long.parseLong(dislikeCount);

                                // The title from the response replaces the one taken from the
                                // intent.
                                videoTitle = publishInfo.getString(StringKeys.keys[20]);
                                ((TextView) findViewById(R.id.tv_title)).setText(videoTitle);
                                tvViewCount.setText(new StringBuffer().append(AppUtils.getInstance()
                                        .formatNumber(viewCount)).append(getString(R.string.views)));
                                tvPublishDate.setText(AppUtils.getInstance().formatDateOnly(publishDate));

                                tvLikeCount.setText(AppUtils.getInstance().formatCount(like));
                                tvDislikeCount.setText(AppUtils.getInstance().formatCount(dislike));
                            }
                        } catch (Exception e) {
                        }
                }
            }, new Response.ErrorListener() {
                // A network error leaves the intent title in place and the count and date views
                // untouched.
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    try {
                        String utf8String = new String(response.data, "UTF-8");
                        return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
                    } catch (Exception e) {
                        return Response.error(new ParseError(e));
                    }
                }
            };

            // Add the request to the RequestQueue.
            AppController.getInstance().addToRequestQueue(stringRequest, "");
        } catch (Exception e) {
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {
    }

    /**
     * {@inheritDoc}.
     *
     * @param player Youtube player instance.
     */
    @Override
    public void onInitializationSuccess(YouTubePlayer player, boolean wasRestored) {
        // A restored player keeps its own state, so the video is loaded, and the player kept for
        // release, only on a fresh initialization.
        if (!wasRestored) {
            try {
                // Load the video
                player.loadVideo(videoId);
                // Stored so that onDestroy can release it.
                youTubePlayer = player;

                // Set listeners
                youTubePlayer.setPlayerStateChangeListener(this);
            } catch (Exception e) {
            }
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The player is released and the field set to null, so a repeated call skips the
            // release.
            if (youTubePlayer != null)
                youTubePlayer.release();

            youTubePlayer = null;
        } catch (Exception e) {
        }
    }
}
