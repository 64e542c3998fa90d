package com.lornelin.kdrama;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.my.AppController;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.lornelin.kdrama.utilities.AppUtils;
import com.lornelin.kdrama.utilities.ShareHelper;
import com.lornelin.kdrama.utilities.SpacingDecoration;
import com.lornelin.kdrama.utilities.StringKeys;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The episode player screen.
 * <p/>
 * A WebView shows the player page for the current episode and reports
 * errors back to native code through a {@link JavaScriptBridge}. In
 * landscape the player fills the screen with immersive mode applied.
 * <p/>
 * Below the player: drama details (title, views, publish date, likes and
 * dislikes) and a grid of episode buttons. Episodes are tap-targets
 * that play the selected episode in the same activity instance
 * (via {@link #playEpisode}) without launching a new activity.
 * <p/>
 * Without an episode list, a related-videos {@link RecyclerView} with
 * pull-to-refresh and infinite scroll pagination is shown instead.
 */
public class ActivityDramaPlayer extends ActivityController {

    private WebView webView;
    private LinearLayout errorLayout;
    private LinearLayout webViewContainer;
    /**
     * Both params are built once in onCreate and swapped on each rotation.
     */
    private LinearLayout.LayoutParams portraitLayoutParams;
    private LinearLayout.LayoutParams fullscreenLayoutParams;

    //string variables
    String currentEpisodeId;

    private String dramaTitle;
    /**
     * null selects the related-videos list, and non-null selects the episode grid.
     */
    private JSONArray initialEpisodes;

    /**
     * The currently highlighted (selected) episode button in the grid.
     * Re-assigned each time an episode is tapped. The click listener
     * restores the previously selected button to its enabled state
     * before highlighting the new one.
     */
    TextView selectedEpisodeView;

    private String playlistType;

    /**
     * Builds the HTML page hosting the player for the given video.
     *
     * @param playerId the id of the video to play.
     * @return the HTML document as a string.
     */
    private static String buildPlayerHtml(String playerId) {
        // Both startup and playEpisode build the page here, so every episode gets the same markup
        // around its id.
        return StringKeys.keys[43] + StringKeys.keys[42] + playerId + StringKeys.keys[44];
    }

    /**
     * UI and data components of the related videos list.
     */
    GridLayoutManager gridLayoutManager;
    SwipeRefreshLayout swipeRefreshLayout;
    RelatedVideoAdapter adapter;

    /**
     * Replaced by each full load and added to while paging.
     */
    JSONArray episodes;

    /**
     * Empty requests the first page of related videos.
     */
    String pageToken = "";
    boolean endReached;
    boolean loadingMore;
    /**
     * Cached after the first lookup from storage.
     */
    String userToken;
    int firstVisibleItem, visibleItemCount, totalItemCount;

    /**
     * Swipe-to-refresh listener. Resets pagination state
     * ({@code pageToken} and {@code endReached}) and triggers a
     * fresh {@link #loadEpisodes()} call to reload the related
     * videos list.
     */
    final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // An empty pageToken requests the first page. endReached is cleared so paging can
            // resume after the reload.
            pageToken = "";
            endReached = false;

            loadEpisodes();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drama_player);
        // Each setup step sits in its own try, so a failure in one does not stop the later steps.
        try {
            HashMap<String, String> params = AppUtils.getInstance().getMapExtra(getIntent());
            if (params != null) {
                // Without the StringKeys.keys[38] extra, initialEpisodes stays null and the screen
                // shows related videos instead of an episode grid.
                if (params.containsKey(StringKeys.keys[38])) {
                    JSONObject jObj = new JSONObject(params.get(StringKeys.keys[38]));

                    initialEpisodes = jObj.getJSONArray(StringKeys.keys[52]);
                    playlistType = jObj.getString(StringKeys.keys[53]);
                }
                currentEpisodeId = params.get(StringKeys.keys[54]);
                dramaTitle = params.get(StringKeys.keys[20]);
            }
        } catch (Exception e) {
        }

        // player WebView setup
        try {
            webView = (WebView) findViewById(R.id.web_view);
            // Clears cached resources before the first load. playEpisode does the same before
            // every switch.
            webView.clearCache(true);
            // Exposed to page scripts as the global "Android". It is registered before the first
            // load so that page already sees it.
            webView.addJavascriptInterface(new JavaScriptBridge(), "Android");
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    showProgress();
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    hideProgress();
                    super.onPageFinished(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true cancels every navigation. Only the URL built from
                    // StringKeys.keys[40] and the current episode id is loaded again inside the
                    // WebView. currentEpisodeId is read when the navigation happens, so the
                    // allowed URL follows the episode last passed to loadDramaDetails.
                    if (url.equals(StringKeys.keys[40] + currentEpisodeId)) {
                        view.loadUrl(url);
                    }
                    return true;
                }
            });
            webView.setWebChromeClient(new WebChromeClient());
            // The page is built locally, and StringKeys.keys[41] serves as its base URL, so
            // relative references and the page origin resolve against it.
            webView.loadDataWithBaseURL(StringKeys.keys[41], buildPlayerHtml(currentEpisodeId), "text/html", "utf-8", "");
        } catch (Exception e) {
        }

        try {
            webViewContainer = (LinearLayout) findViewById(R.id.linear_web_view);
            // Element 1 of getCardSize is used as the portrait player height.
            int cardHeight = AppUtils.getInstance().getCardSize(this)[1];
            portraitLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cardHeight);
            fullscreenLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            webViewContainer.setLayoutParams(portraitLayoutParams);

            ImageView ivFullscreen = (ImageView) findViewById(R.id.iv_full_screen);
            AppUtils.getInstance().addPressEffect(ivFullscreen);
            ivFullscreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Forces landscape so the player fills the screen, then hands orientation back
                    // to the sensor after a delay.
                    ActivityDramaPlayer.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    unlockOrientationLater();
                }
            });
        } catch (Exception e) {
        }

        loadDramaDetails(currentEpisodeId);
        populateEpisodes();


        try {
            findViewById(R.id.iv_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.getInstance().addPressEffect(view);
                    // The share text is built at tap time, so it names the episode playing then.
                    ShareHelper.getInstance().shareText(ActivityDramaPlayer.this, StringKeys.keys[57] + currentEpisodeId);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Handles orientation-dependent layout transitions.
     *
     * <p>In landscape:
     * <ul>
     * <li>WebView container expands to fill the screen.</li>
     * <li>{@link WindowManager.LayoutParams#FLAG_FULLSCREEN} is added.</li>
     * <li>Immersive sticky mode hides system bars.</li>
     * </ul>
     * <br>
     * In portrait:
     * <ul>
     * <li>WebView container shrinks to its default height.</li>
     * <li>Fullscreen flag is cleared and immersive mode exited.</li>
     * </ul>
     * </p>
     *
     * @param newConfig the new device configuration after rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Orientations other than landscape and portrait leave the layout as it was.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Container size, window flag and immersive mode change together, and the portrait
                // branch reverses all three.
                webViewContainer.setLayoutParams(fullscreenLayoutParams);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setImmersiveMode(true);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                webViewContainer.setLayoutParams(portraitLayoutParams);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setImmersiveMode(false);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (webView != null) {
                webView.destroy();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (webView != null) {
                // Pauses the WebView's processing, JavaScript included, while the screen is
                // hidden.
                webView.onPause();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (webView != null) {
                // Resumes what onPause suspended.
                webView.onResume();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // In landscape, Back returns to portrait instead of closing the screen. A second press in
        // portrait leaves.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            unlockOrientationLater();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Applies or removes full-screen immersive mode.
     *
     * <p>When {@code enable} is {@code true}, it sets:
     * <ul>
     *   <li>{@code SYSTEM_UI_FLAG_LOW_PROFILE}</li>
     *   <li>{@code SYSTEM_UI_FLAG_HIDE_NAVIGATION}</li>
     *   <li>{@code SYSTEM_UI_FLAG_FULLSCREEN}</li>
     *   <li>{@code SYSTEM_UI_FLAG_LAYOUT_STABLE}</li>
     *   <li>{@code SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION}</li>
     *   <li>{@code SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN}</li>
     *   <li>{@code SYSTEM_UI_FLAG_IMMERSIVE_STICKY}</li>
     * </ul>
     * When {@code enable} is {@code false}, it restores the default
     * system UI by clearing all visibility flags.
     * This method is only effective on API level 19+.
     * </p>
     *
     * @param enable {@code true} to enter immersive mode,
     *               {@code false} to restore normal system UI.
     */
    private void setImmersiveMode(boolean enable) {
        try {
            // SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists from API 19. On older versions both calls are
            // skipped, and only FLAG_FULLSCREEN from onConfigurationChanged applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (enable) {
                    // Sticky mode lets a swipe reveal the bars briefly, after which they hide
                    // again without the app resetting the flags.
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LOW_PROFILE
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    );
                } else {
                    // SYSTEM_UI_FLAG_VISIBLE is zero, so this clears every flag set above in one
                    // call.
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_VISIBLE
                    );
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the player page for {@code videoId} into the
     * {@link WebView} after clearing its cache.
     *
     * <p>Called whenever the user taps an episode button or retries
     * after an error. Also triggers
     * {@link #loadDramaDetails(String)} with the new video ID
     * to update the metadata display, and reloads the related videos
     * when there is no episode list.</p>
     *
     * @param videoId the id of the episode to play.
     */
    public final void playEpisode(String videoId) {
        try {
            // Null or empty ids are ignored, and the current episode keeps playing.
            if (videoId != null && videoId.length() > 0) {
                if (webView != null) {
                    webView.clearCache(true);
                    webView.loadDataWithBaseURL(
                            StringKeys.keys[41],
                            buildPlayerHtml(videoId),
                            "text/html", "utf-8", ""
                    );
                }
                // Must run before the refresh below, because it updates currentEpisodeId, which
                // the related-videos request reads.
                loadDramaDetails(videoId);

                // With no episode list, the related videos follow the new episode and reload from
                // the first page.
                if (initialEpisodes == null) {
                    refreshListener.onRefresh();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fetches the details of the given episode and updates the
     * metadata display: drama title, view count, publish date,
     * like count, and dislike count.
     *
     * @param episodeId the id of the episode to show.
     */
    private void loadDramaDetails(String episodeId) {
        try {
            // currentEpisodeId is updated before the request. Retry, share, the navigation filter
            // and the related-videos query then use the new id even if the details request fails.
            currentEpisodeId = episodeId;

            final TextView tvTitle = (TextView) findViewById(R.id.tv_title);
            // The last known title shows at once and is replaced when the response arrives.
            tvTitle.setText(dramaTitle);

            final TextView tvView = (TextView) findViewById(R.id.tv_view);
            final TextView tvPublishDate = (TextView) findViewById(R.id.tv_publish_date);
            final TextView tvLike = (TextView) findViewById(R.id.tv_like);
            final TextView tvDislike = (TextView) findViewById(R.id.tv_dislike);

            StringBuilder urlBuilder = new StringBuilder(StringKeys.keys[45]);
            urlBuilder.append(episodeId).append(StringKeys.keys[46]);
            // userToken is fetched from storage once and kept in the field. If the stored value is
            // empty, it is fetched again on the next request.
            if (userToken != null && userToken.length() != 0) {
                urlBuilder.append(userToken);
            } else {
                userToken = AppUtils.getInstance().getStoredFieldOne(this);
                urlBuilder.append(userToken);
            }
            String url = urlBuilder.toString();
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // An empty response leaves the previous details on screen.
                    if (response == null || response.length() <= 0) {
                        return;
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONObject item = jsonObject.getJSONArray(StringKeys.keys[28]).getJSONObject(0);
                        JSONObject snippet = item.getJSONObject(StringKeys.keys[29]);
                        // dramaTitle is stored before the counts are parsed, so it keeps the new
                        // value even if a later step throws.
                        dramaTitle = snippet.getString(StringKeys.keys[20]);
                        JSONObject statistics = item.getJSONObject(StringKeys.keys[47]);

                        String viewCount = statistics.getString(StringKeys.keys[48]);
                        String likeCount, dislikeCount;

                        // Missing like or dislike counts default to "0" so the parseLong calls
                        // below do not throw.
                        if (statistics.has(StringKeys.keys[49])) {
                            likeCount = statistics.getString(StringKeys.keys[49]);
                        } else {
                            likeCount = "0";
                        }
                        if (statistics.has(StringKeys.keys[50])) {
                            dislikeCount = statistics.getString(StringKeys.keys[50]);
                        } else {
                            dislikeCount = "0";
                        }
                        String publishDate = "" + snippet.opt(StringKeys.keys[51]);
                        // Long.parseLong throws on a non-numeric count, and the catch then skips
                        // every setText below. Because all views are set only after parsing, the
                        // display is never half updated.
                        long likes = Long.parseLong(likeCount);
                        long dislikes = Long.parseLong(dislikeCount);

                        tvTitle.setText(dramaTitle);
                        tvView.setText(new StringBuffer().append(AppUtils.getInstance().formatNumber(viewCount)).append(getString(R.string.views)));
                        tvPublishDate.setText(AppUtils.getInstance().formatDateOnly(publishDate));
                        tvLike.setText(AppUtils.getInstance().formatCount(likes));
                        tvDislike.setText(AppUtils.getInstance().formatCount(dislikes));
                    } catch (Exception e) {
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    // Decodes the body as UTF-8 whatever the Content-Type says. Volley's stock
                    // StringRequest falls back to ISO-8859-1 when no charset is sent, which would
                    // garble non-Latin titles. A decoding failure becomes a ParseError delivered
                    // to the error listener.
                    try {
                        String utf8String = new String(response.data, "UTF-8");
                        return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
                    } catch (Exception e) {
                        return Response.error(new ParseError(e));
                    }
                }
            };

            // Volley delivers the listener callbacks on the main thread, so they may touch the
            // views directly.
            AppController.getInstance().addToRequestQueue(request, "");

        } catch (Exception e) {
        }
    }

    /**
     * Populates the episode button grid, five buttons per row.
     * <p/>
     * The current episode's button is highlighted (disabled state with
     * drawable_round_disable background). Unless the playlist type equals
     * {@code StringKeys.keys[55]}, a disabled placeholder button with the text
     * {@code StringKeys.keys[56]} follows the last episode; otherwise empty
     * slots are hidden. Tapping any episode button re-enables the previously
     * selected one, highlights the tapped one, and calls
     * {@link #playEpisode(String)}.
     * <p/>
     * If the episode list is null, hides the episode grid, shows the related
     * videos and sets up their {@link RecyclerView} with a 3-column grid, item
     * decoration spacing, and pull-to-refresh via {@link SwipeRefreshLayout},
     * and starts loading.
     */
    private void populateEpisodes() {
        try {
            if (initialEpisodes != null) {
                try {
                    LinearLayout parent = (LinearLayout) findViewById(R.id.parent);
                    // Clears earlier rows so repeated population does not stack grids.
                    parent.removeAllViews();

                    // Five or more entries take the multi-row path. Fewer fit one row and use the
                    // branch further down.
                    if (initialEpisodes.length() >= 5) {
                        //create ui rows
                        int totalRows = countPages(initialEpisodes.length());
                        int idPos = 0;
                        int lastPos = initialEpisodes.length();
                        // rowEnd is the exclusive index where the current row stops. It starts at
                        // 5 for the first row.
                        int rowEnd = 5;

                        for (int row = 0; row < totalRows; row++) {
                            LinearLayout llRow = (LinearLayout) getLayoutInflater().inflate(R.layout.item_ep_row, parent, false);
                            parent.addView(llRow);
                            TextView[] buttons = new TextView[5];
                            buttons[0] = (TextView) llRow.findViewById(R.id.tv_0);
                            buttons[1] = (TextView) llRow.findViewById(R.id.tv_1);
                            buttons[2] = (TextView) llRow.findViewById(R.id.tv_2);
                            buttons[3] = (TextView) llRow.findViewById(R.id.tv_3);
                            buttons[4] = (TextView) llRow.findViewById(R.id.tv_4);

                            int end = rowEnd;
                            // i is the slot in this row and idPos the index into initialEpisodes.
                            // idPos carries over from row to row.
                            for (int i = 0; idPos < end; i++, idPos++) {
                                String episodeId = initialEpisodes.getJSONObject(idPos).getString(StringKeys.keys[54]);

                                //id check
                                if (currentEpisodeId.equals(episodeId)) {
                                    // Remembering the playing episode's button lets the first tap
                                    // re-enable it.
                                    selectedEpisodeView = buttons[i];
                                    disableView(buttons[i]);
                                }

                                //episode number
                                buttons[i].setText(initialEpisodes.getJSONObject(idPos).opt(StringKeys.keys[9]).toString());
                                //candidate id
                                buttons[i].setTag(episodeId);
                                buttons[i].setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        //toggle views
                                        if (selectedEpisodeView != null) {
                                            try {
                                                selectedEpisodeView.setEnabled(true);
                                                selectedEpisodeView.setBackgroundResource(R.drawable.drawable_round);
                                                int padding = getResources().getDimensionPixelSize(R.dimen.size_5);
                                                selectedEpisodeView.setPadding(padding, padding, padding, padding);
                                            } catch (Exception e) {
                                            }
                                        }
                                        //end toggle views
                                        selectedEpisodeView = (TextView) view;
                                        //set this view disabled
                                        disableView(view);
                                        //start player
                                        playEpisode(view.getTag().toString());

                                    }
                                });
                            }

                            //loopend
                            lastPos -= 5;

                            if (lastPos >= 5) {
                                rowEnd = end + 5;
                            } else {
                                rowEnd = end + lastPos;
                            }

                            //placeholder button in the first empty slot, or hide empty slots
                            for (int i = 0; i < 5; i++) {
                                if (buttons[i].getText().equals("")) {
                                    if (!playlistType.equals(StringKeys.keys[55])) {
                                        buttons[i].setText(StringKeys.keys[56]);
                                        buttons[i].setTextColor(ContextCompat.getColor(this, R.color.white));
                                        disableView(buttons[i]);
                                        // Only the first empty slot becomes the placeholder. The
                                        // pass below hides the rest.
                                        break;
                                    } else {
                                        buttons[i].setVisibility(View.INVISIBLE);
                                    }
                                } else {
                                    //the last row is full: add a row holding only the placeholder button
                                    if (row == totalRows - 1 && i == 4 && !playlistType.equals(StringKeys.keys[55])) {
                                        // Reached only when all five slots of the last row hold
                                        // episodes, since an earlier empty slot breaks out of the
                                        // loop first.
                                        LinearLayout llRowLast = (LinearLayout) getLayoutInflater().inflate(R.layout.item_ep_row, parent, false);
                                        parent.addView(llRowLast);

                                        TextView bOne = (TextView) llRowLast.findViewById(R.id.tv_0);
                                        TextView bTwo = (TextView) llRowLast.findViewById(R.id.tv_1);
                                        TextView bThree = (TextView) llRowLast.findViewById(R.id.tv_2);
                                        TextView bFour = (TextView) llRowLast.findViewById(R.id.tv_3);
                                        TextView bFive = (TextView) llRowLast.findViewById(R.id.tv_4);

                                        bOne.setText(StringKeys.keys[56]);
                                        bOne.setTextColor(ContextCompat.getColor(this, R.color.white));
                                        disableView(bOne);
                                        bTwo.setVisibility(View.INVISIBLE);
                                        bThree.setVisibility(View.INVISIBLE);
                                        bFour.setVisibility(View.INVISIBLE);
                                        bFive.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }

                            // Hides every empty slot the placeholder loop left, including those
                            // after the break.
                            for (int i = 0; i < 5; i++) {
                                TextView button = buttons[i];

                                if (button.getText().equals("")) {
                                    button.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    } else {
                        LinearLayout llRow = (LinearLayout) getLayoutInflater().inflate(R.layout.item_ep_row, parent, false);
                        parent.addView(llRow);
                        TextView[] buttons = new TextView[5];
                        buttons[0] = (TextView) llRow.findViewById(R.id.tv_0);
                        buttons[1] = (TextView) llRow.findViewById(R.id.tv_1);
                        buttons[2] = (TextView) llRow.findViewById(R.id.tv_2);
                        buttons[3] = (TextView) llRow.findViewById(R.id.tv_3);
                        buttons[4] = (TextView) llRow.findViewById(R.id.tv_4);

                        // buttons has five slots, so this loop relies on the check above sending
                        // five or more entries to the other branch.
                        for (int i = 0; i < initialEpisodes.length(); i++) {
                            String episodeId = initialEpisodes.getJSONObject(i).opt(StringKeys.keys[54]).toString();

                            //id check
                            if (currentEpisodeId.equals(episodeId)) {
                                selectedEpisodeView = buttons[i];
                                disableView(buttons[i]);
                            }

                            buttons[i].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    //toggle views
                                    if (selectedEpisodeView != null) {
                                        try {
                                            selectedEpisodeView.setEnabled(true);
                                            selectedEpisodeView.setBackgroundResource(R.drawable.drawable_round);
                                            int padding = getResources().getDimensionPixelSize(R.dimen.size_5);
                                            selectedEpisodeView.setPadding(padding, padding, padding, padding);
                                        } catch (Exception e) {
                                        }
                                    }
                                    //end toggle views
                                    selectedEpisodeView = (TextView) view;
                                    //set this view disabled
                                    disableView(view);
                                    //start player
                                    playEpisode(view.getTag().toString());

                                }
                            });

                            //episode number
                            buttons[i].setText(initialEpisodes.getJSONObject(i).opt(StringKeys.keys[9]).toString());
                            //candidate id
                            buttons[i].setTag(episodeId);
                        }

                        for (int i = 0; i < 5; i++) {

                            TextView button = buttons[i];

                            // When playlistType equals StringKeys.keys[55], empty slots are
                            // hidden. Otherwise every empty slot in this single row becomes a
                            // disabled placeholder.
                            if (playlistType.equals(StringKeys.keys[55]) || !button.getText().equals("")) {
                                if (button.getText().equals("")) {
                                    button.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                button.setText(StringKeys.keys[56]);
                                button.setTextColor(ContextCompat.getColor(this, R.color.white));
                                disableView(button);
                            }
                        }
                    }
                } catch (Exception e) {
                }
                // The episode grid and the related-videos list are exclusive, so returning here
                // skips the list setup.
                return;
            } else {
                try {
                    ScrollView sv = (ScrollView) findViewById(R.id.scroll_view);
                    sv.setVisibility(View.GONE);
                    RelativeLayout rl = (RelativeLayout) findViewById(R.id.relative_video);
                    rl.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    // Without the list views there is nothing to set up, so the rest is skipped.
                    return;
                }
            }

            try {
                // Three spans per row.
                gridLayoutManager = new GridLayoutManager(this, 3);
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // The adapter's view type doubles as the span size, so every view type
                        // RelatedVideoAdapter returns must lie between 1 and 3. GridLayoutManager
                        // rejects a span larger than its span count. The adapter must also exist
                        // before the first layout pass, which bindAdapter below ensures.
                        return adapter.getItemViewType(position);
                    }
                });

                SpacingDecoration spacingDecoration = new SpacingDecoration(this);
                recyclerView = (RecyclerView) findViewById(R.id.recycler);
                recyclerView.setLayoutManager(gridLayoutManager);
                recyclerView.addItemDecoration(spacingDecoration);

                swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
                swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.grey);
                swipeRefreshLayout.setOnRefreshListener(refreshListener);

                bindAdapter();
                loadEpisodes();
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    /**
     * JavaScript-to-native bridge for WebView interaction.
     *
     * <p>Injected into the player WebView under the interface name
     * {@code "Android"}. The page calls {@link #showError(String)} with
     * {@code "1"} to show the error view and with any other value to
     * hide it.</p>
     */
    public final class JavaScriptBridge {

        @JavascriptInterface
        public final void showError(@NonNull final String value) {
            // Bridge calls arrive on a WebView background thread, so view changes are posted to
            // the UI thread.
            ActivityDramaPlayer.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean show;
                    if (value.equals("1")) {
                        show = true;
                    } else {
                        show = false;
                    }
                    try {
                        // The error view and its retry handler are looked up once, on the first
                        // call.
                        if (errorLayout == null) {
                            errorLayout = (LinearLayout) findViewById(R.id.linear_error);
                            Button btnRetry = (Button) findViewById(R.id.btn_retry);
                            btnRetry.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Retry replays the episode that loadDramaDetails last
                                    // recorded.
                                    playEpisode(currentEpisodeId);
                                }
                            });
                        }
                        if (show) {
                            errorLayout.setVisibility(View.VISIBLE);
                        } else {
                            errorLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Calculates the number of episode-grid rows needed for a given
     * episode count, given 5 episodes per row.
     *
     * @param size the total number of episodes.
     * @return the row count.
     */
    private static int countPages(int size) {
        int pages = 0;
        try {
            int episodesPerRow = 5;

            // Ceiling division: 12 gives 2 remainder 2, so 3 rows. 10 gives 2 and 0 gives 0.
            pages = size / episodesPerRow;

            if (size % episodesPerRow != 0) {
                pages++;
            }
        } catch (Exception e) {
        }
        return pages;
    }

    /**
     * Disables an episode button and applies the highlighted
     * background drawable ({@code R.drawable.drawable_round_disable})
     * with {@code R.dimen.size_5} padding.
     * <p/>
     * Used by {@link #populateEpisodes()} to mark the currently
     * playing episode (set at population time via {@link #selectedEpisodeView})
     * and by the click listener to disable the newly-selected button
     * (after re-enabling the previously selected one).
     *
     * @param view the episode TextView to disable and highlight.
     */
    private void disableView(View view) {
        if (view != null) {
            try {
                view.setEnabled(false);
                view.setBackgroundResource(R.drawable.drawable_round_disable);
                // setBackgroundResource replaces the padding with the drawable's own, so the
                // padding is set again afterwards. The re-enable code in the click listeners does
                // the same.
                int padding = getResources().getDimensionPixelSize(R.dimen.size_5);
                view.setPadding(padding, padding, padding, padding);
            } catch (Exception e) {
            }
        }
    }

    private RecyclerView recyclerView;

    /**
     * Binds a new {@link RelatedVideoAdapter} over {@link #episodes} to the
     * {@link #recyclerView}.
     * <p/>
     * Called once the list is set up and again after each full
     * reload of the related videos.
     */
    private void bindAdapter() {
        try {
            adapter = new RelatedVideoAdapter(this, episodes);
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
        }
    }

    /**
     * Loads the first page of related videos.
     * <p/>
     * Called from {@link #populateEpisodes()} and from
     * {@link #refreshListener}; the request runs in a
     * {@link #swipeRefreshLayout} post. Adds a scroll listener on the
     * {@link #recyclerView} for infinite-scroll pagination: when the last
     * item becomes visible and the end is not reached, a footer item is
     * appended and the next page is requested.
     * <p/>
     * Shows the empty view when there are no items.
     */
    private void loadEpisodes() {
        try {

            // Posting defers the work until the SwipeRefreshLayout's queue runs. When called
            // straight from onCreate, setRefreshing(true) before the first layout would not show
            // the spinner.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);

                    StringBuilder str = new StringBuilder(StringKeys.keys[58]);
                    // The URL carries pageToken (empty after a refresh) and the current episode
                    // id, both read when the post runs, not when loadEpisodes is called.
                    str.append(pageToken).append(StringKeys.keys[59]);
                    str.append(currentEpisodeId).append(StringKeys.keys[60]);
                    if (userToken != null && userToken.length() != 0) {
                        str.append(userToken);
                    } else {
                        // Same lazy token lookup as in loadDramaDetails.
                        userToken = AppUtils.getInstance().getStoredFieldOne(ActivityDramaPlayer.this);
                        str.append(userToken);
                    }
                    String url = str.toString();
                    StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {

                                if (response != null && response.length() > 0) {
                                    JSONObject jparent = new JSONObject(response);

                                    // A response carrying StringKeys.keys[27] supplies the token
                                    // for the next page. One without it marks the end, and
                                    // scrolling stops requesting more.
                                    if (jparent.has(StringKeys.keys[27])) {
                                        pageToken = jparent.getString(StringKeys.keys[27]);
                                    } else {
                                        endReached = true;
                                    }

                                    JSONArray items = jparent.getJSONArray(StringKeys.keys[28]);
                                    // A full load replaces the list instead of appending, so a
                                    // refresh starts over from the first page.
                                    episodes = items;
                                } else {
                                    // An empty body still leaves a non-null list for the adapter,
                                    // the empty view and the paging code.
                                    episodes = new JSONArray();
                                }
                                // A new adapter is bound over the list just loaded.
                                bindAdapter();
                                // The listener of an earlier load would page into this list too.
                                recyclerView.clearOnScrollListeners();
                                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                        try {
                                            // Only downward scrolls can reach the end of the list.
                                            if (dy > 0) {
                                                // loadingMore blocks a second page request while one
                                                // is in flight. endReached stops paging once a
                                                // response lacks the next-page token. The refreshing
                                                // check keeps paging out of a full reload.
                                                if (endReached == false && loadingMore == false && !swipeRefreshLayout.isRefreshing()) {
                                                    visibleItemCount = gridLayoutManager.getChildCount();
                                                    totalItemCount = gridLayoutManager.getItemCount();
                                                    firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();

                                                    // Worked example: with 30 items, 9 children attached
                                                    // and the first visible at position 21, 9 + 21 >=
                                                    // 30, so the next page is requested.
                                                    if (visibleItemCount + firstVisibleItem >= totalItemCount) {
                                                        loadingMore = true;
                                                        // A refresh or another episode replaces episodes; this page belongs to pageEpisodes.
                                                        final JSONArray pageEpisodes = episodes;

                                                        //temporary footer item while the next page loads
                                                        episodes.put(new JSONObject().put("footer", "1"));
                                                        adapter.notifyItemInserted(episodes.length() - 1);
                                                        StringBuilder str = new StringBuilder(StringKeys.keys[58]);
                                                        str.append(pageToken).append(StringKeys.keys[59]);
                                                        str.append(currentEpisodeId).append(StringKeys.keys[60]);
                                                        if (userToken != null && userToken.length() != 0) {
                                                            str.append(userToken);
                                                        } else {
                                                            // Same lazy token lookup as in loadDramaDetails.
                                                            userToken = AppUtils.getInstance().getStoredFieldOne(ActivityDramaPlayer.this);
                                                            str.append(userToken);
                                                        }
                                                        String url1 = str.toString();
                                                        StringRequest request1 = new StringRequest(Request.Method.GET, url1, new Response.Listener<String>() {
                                                            @Override
                                                            public void onResponse(String response1) {
                                                                try {
                                                                    // A page for a list that has since been replaced is dropped.
                                                                    if (pageEpisodes != episodes) {
                                                                        return;
                                                                    }
                                                                    episodes.remove(episodes.length() - 1);

                                                                    if (response1 != null && response1.length() > 0) {
                                                                        JSONObject jparent = new JSONObject(response1);

                                                                        if (jparent.has(StringKeys.keys[27])) {
                                                                            pageToken = jparent.getString(StringKeys.keys[27]);
                                                                        } else {
                                                                            endReached = true;
                                                                        }

                                                                        JSONArray items = jparent.getJSONArray(StringKeys.keys[28]);

                                                                        for (int i = 0; i < items.length(); i++) {
                                                                            episodes.put(items.getJSONObject(i));
                                                                        }
                                                                    }
                                                                } catch (Exception e) {
                                                                } finally {
                                                                    // The finally block clears loadingMore and refreshes
                                                                    // the adapter even when parsing fails, so a bad page
                                                                    // never blocks further paging.
                                                                    loadingMore = false;
                                                                    adapter.notifyDataSetChanged();
                                                                }
                                                            }
                                                        }, new Response.ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {
                                                                //drop the footer item so loading can be tried again
                                                                try {
                                                                    if (pageEpisodes == episodes) {
                                                                        episodes.remove(episodes.length() - 1);
                                                                    }
                                                                } catch (Exception e) {
                                                                } finally {
                                                                    // As on success, loadingMore is cleared in finally
                                                                    // so a later scroll can trigger the request again.
                                                                    loadingMore = false;
                                                                    adapter.notifyDataSetChanged();
                                                                }
                                                            }
                                                        }) {
                                                            @Override
                                                            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                                                                // Same forced UTF-8 decoding as the details request.
                                                                try {
                                                                    String utf8String = new String(response.data, "UTF-8");
                                                                    return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
                                                                } catch (Exception e) {
                                                                    return Response.error(new ParseError(e));
                                                                }
                                                            }
                                                        };
                                                        AppController.getInstance().addToRequestQueue(request1, "");
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                });

                                // On success the spinner stops only after the adapter and scroll
                                // listener are in place.
                                swipeRefreshLayout.setRefreshing(false);

                                try {

                                    TextView tvEmpty = (TextView) findViewById(R.id.tv_empty);
                                    tvEmpty.setVisibility(episodes == null || episodes.length() == 0 ? View.VISIBLE : View.GONE);
                                } catch (Exception e) {
                                }

                            } catch (Exception e) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Stops the spinner on failure. Items from an earlier load stay, and
                            // the empty view shows only when there are none.
                            swipeRefreshLayout.setRefreshing(false);

                            try {
                                TextView tvEmpty = (TextView) findViewById(R.id.tv_empty);
                                tvEmpty.setVisibility(episodes == null || episodes.length() == 0 ? View.VISIBLE : View.GONE);
                            } catch (Exception e) {
                            }

                        }
                    }) {
                        @Override
                        protected Response<String> parseNetworkResponse(NetworkResponse response) {
                            // Same forced UTF-8 decoding as the details request.
                            try {
                                String utf8String = new String(response.data, "UTF-8");
                                return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
                            } catch (Exception e) {
                                return Response.error(new ParseError(e));
                            }
                        }
                    };
                    AppController.getInstance().addToRequestQueue(request, "");
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the forced orientation for three seconds, then lets the sensor decide again so the
     * user can rotate freely afterwards.
     */
    final void unlockOrientationLater() {
        // The Handler binds to the calling thread's looper. Callers here run on the main thread,
        // so the orientation change runs there too.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }, 3000);
    }
}
