/*
 * Shows a vertical list loaded page by page with Volley StringRequests queued through
 * AppController. The URL is built from StringKeys entries, a paging cursor and two values stored
 * through AppUtils. setupRecycler runs once, as soon as the fragment is both visible and has its
 * view, from either onActivityCreated or setUserVisibleHint. loadSpecials fetches a page with the
 * current cursor, replaces dramas, rebinds the adapter and adds a scroll listener. Scrolling down
 * to the last row appends a footer row, fetches the next page and replaces the footer with its
 * items. reachedEnd, loadingMore and the refresh spinner together allow at most one page request
 * at a time.
 */
package com.lornelin.kdrama;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.my.AppController;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.lornelin.kdrama.utilities.AppUtils;
import com.lornelin.kdrama.utilities.SpacingDecoration;
import com.lornelin.kdrama.utilities.StringKeys;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SpecialFragment extends Fragment {

    /**
     * Set only after setupRecycler has actually run, so setup happens once per instance.
     */
    private boolean initialized;
    /**
     * Also read by the scroll listener to measure how far the list has been scrolled.
     */
    LinearLayoutManager layoutManager;

    /**
     * Replaced whole by each first-page load and extended in place by paging; each adapter is
     * given this reference.
     */
    JSONArray dramas = new JSONArray();
    SpecialItemAdapter adapter;
    View rootView;
    private RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;

    /**
     * Empty means the first page; each response carrying the keys[27] field replaces it.
     */
    String cursor = "";
    /**
     * Filled from getStoredFieldTwo and getStoredFieldOne when null or empty, then reused. An
     * empty stored value is read again on the next request.
     */
    String cachedId, cachedToken;
    /**
     * Set when a response lacks the keys[27] field; only pull-to-refresh clears it.
     */
    boolean reachedEnd;

    /**
     * True from the moment the footer is added until that page's response or error is handled.
     */
    boolean loadingMore;
    int firstVisible;
    int visibleCount;
    int totalCount;

    private static void logMessage(String message) {
        // Debug output is disabled.
    }

    /**
     * Any failure during setup is only logged, which leaves the list without a load.
     */
    private void setupRecycler(){
        try{
            layoutManager = new LinearLayoutManager(rootView.getContext());
            SpacingDecoration decoration = new SpacingDecoration(rootView.getContext());

            recyclerView = rootView.findViewById(R.id.recycler);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(decoration);

            refreshLayout = rootView.findViewById(R.id.swipe);
            refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.grey);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Both are reset so the reload starts from the first page and paging works
                    // again after the last page was reached.
                    cursor = "";
                    reachedEnd = false;
                    loadSpecials();
                }
            });

            setupAdapter();

            loadSpecials();
        }catch (Exception e){
            try{
                logMessage(e.getMessage());
            }catch (Exception ee){
                logMessage(ee.getMessage());
            }
        }
    }

    /**
     * Failures are logged and leave the previous adapter in place.
     */
    private void setupAdapter(){
        try{
            adapter = new SpecialItemAdapter(rootView.getContext(), dramas);
            recyclerView.setAdapter(adapter);
        }catch (Exception e){
            logMessage(e.getMessage());
        }
    }

    final void loadSpecials(){
        try{
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);

                    // The URL joins keys[22], the cursor, keys[23], the id and keys[24], then the
                    // token. Each ternary also stores the value it reads, so AppUtils is asked
                    // only while the cached field is empty. After a refresh, the cursor part is
                    // empty.
                    String url = StringKeys.keys[22]+cursor+StringKeys.keys[23]+(cachedId != null && cachedId.length() != 0 ? cachedId : (cachedId = AppUtils.getInstance().getStoredFieldTwo(rootView.getContext())))+StringKeys.keys[24]+(cachedToken != null && cachedToken.length() != 0 ? cachedToken : (cachedToken = AppUtils.getInstance().getStoredFieldOne(rootView.getContext())));
                    StringRequest request = new StringRequest(StringRequest.Method.GET, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String result) {
                            try{
                                logMessage(result);
                                if(result != null && result.length() > 0){
                                    JSONObject jsonObject = new JSONObject(result);
                                    // The cursor is updated before the array is read. If keys[28]
                                    // is missing, the catch stops the spinner and the list stays
                                    // as it was, though the cursor or reachedEnd has already
                                    // changed.
                                    if(jsonObject.has(StringKeys.keys[27]))
                                        cursor = jsonObject.getString(StringKeys.keys[27]);
                                    else
                                        reachedEnd = true;

                                    dramas = jsonObject.getJSONArray(StringKeys.keys[28]);
                                    logMessage(String.valueOf(dramas.length()));
                                }else
                                    dramas = new JSONArray();

                                setupAdapter();
                                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                        try {
                                            // Only downward scrolls can trigger paging, and not
                                            // while the end is reached, a page is loading or a
                                            // refresh is running.
                                            if(dy > 0) {
                                                if (!reachedEnd) {
                                                    if (!loadingMore) {
                                                        if (!refreshLayout.isRefreshing()) {
                                                            visibleCount = layoutManager.getChildCount();
                                                            totalCount = layoutManager.getItemCount();
                                                            firstVisible = layoutManager.findFirstVisibleItemPosition();
                                                            // Triggers when the last row is on screen: with 10
                                                            // items, the first visible at position 7 and 3
                                                            // children shown, 3 + 7 = 10 >= 10.
                                                            if ((visibleCount + firstVisible) >= totalCount) {
                                                                loadingMore = true;
                                                                // A refresh replaces dramas; this page belongs to pageDramas.
                                                                final JSONArray pageDramas = dramas;

                                                                // Footer row shown while the next page loads.
                                                                dramas.put(new JSONObject().put("footer", "1"));
                                                                // The footer goes in at the new last index; with 10
                                                                // rows it is inserted at position 10.
                                                                adapter.notifyItemInserted(dramas.length() - 1);
                                                                logMessage(String.valueOf(dramas.length()));

                                                                // Uses the cursor stored by the previous page's
                                                                // response.
                                                                String url = StringKeys.keys[22] + cursor + StringKeys.keys[23] + (cachedId != null && cachedId.length() != 0 ? cachedId : (cachedId = AppUtils.getInstance().getStoredFieldTwo(rootView.getContext())))+ StringKeys.keys[24] + (cachedToken != null && cachedToken.length() != 0 ? cachedToken : (cachedToken = AppUtils.getInstance().getStoredFieldOne(rootView.getContext())));
                                                                StringRequest request = new StringRequest(StringRequest.Method.GET, url, new Response.Listener<String>() {
                                                                    @Override
                                                                    public void onResponse(String result) {
                                                                        try {
                                                                            logMessage(result);
                                                                            // A page for a list that a refresh has replaced is dropped.
                                                                            if (pageDramas != dramas) {
                                                                                return;
                                                                            }

                                                                            // Remove the footer row.
                                                                            dramas.remove(dramas.length() - 1);
                                                                            if (result != null && result.length() > 0) {
                                                                                JSONObject jsonObject = new JSONObject(result);
                                                                                if (jsonObject.has(StringKeys.keys[27]))
                                                                                    cursor = jsonObject.getString(StringKeys.keys[27]);
                                                                                else
                                                                                    reachedEnd = true;

                                                                                JSONArray items = jsonObject.getJSONArray(StringKeys.keys[28]);
                                                                                logMessage(String.valueOf(items.length()));
                                                                                // Items are appended one at a time after the footer
                                                                                // is removed, so they follow the earlier rows in
                                                                                // order.
                                                                                for (int i = 0; i < items.length(); i++) {
                                                                                    dramas.put(items.getJSONObject(i));
                                                                                }
                                                                            }
                                                                        } catch (Exception e) {
                                                                            logMessage(e.getMessage());
                                                                        } finally {
                                                                            // Also runs after the early return and after parse
                                                                            // failures, so paging is unblocked and the list is
                                                                            // redrawn in every case.
                                                                            loadingMore = false;
                                                                            adapter.notifyDataSetChanged();
                                                                        }
                                                                    }
                                                                }, new Response.ErrorListener() {
                                                                    @Override
                                                                    public void onErrorResponse(VolleyError error) {
                                                                        logMessage(error.getMessage());
                                                                        // Remove the footer row so that loading can be retried.
                                                                        if (pageDramas == dramas && dramas.length() > 0)
                                                                            dramas.remove(dramas.length() - 1);
                                                                        loadingMore = false;
                                                                        adapter.notifyDataSetChanged();
                                                                    }
                                                                }) {
                                                                    @Override
                                                                    protected Response<String> parseNetworkResponse(NetworkResponse response) {
                                                                        String parsed;
                                                                        try {
                                                                            parsed = new String(response.data, "UTF-8");
                                                                            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                                                                        } catch (Exception ee) {
                                                                            logMessage(ee.getMessage());
                                                                            return Response.error(new ParseError(ee));
                                                                        }
                                                                    }
                                                                };
                                                                AppController.getInstance().addToRequestQueue(request, "");
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }catch (Exception e){
                                            logMessage(String.valueOf(e.getMessage()));
                                        }
                                    }
                                });
                                // Stopped only after the new adapter is bound, so a refresh
                                // gesture cannot start while the rows are being swapped.
                                refreshLayout.setRefreshing(false);
                                try{
                                    TextView tv = rootView.findViewById(R.id.tv_empty);
                                    // The empty view follows the list just bound.
                                    tv.setVisibility(dramas == null || dramas.length() == 0 ? View.VISIBLE : View.GONE);
                                }catch (Exception e){
                                    logMessage(e.getMessage());
                                }
                            }catch (Exception ee){
                                // A failure here still stops the spinner; the empty view keeps its
                                // previous state.
                                logMessage(ee.getMessage());
                                refreshLayout.setRefreshing(false);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On error the current list stays, and the empty view is set from it.
                            refreshLayout.setRefreshing(false);
                            try{
                                TextView tv = rootView.findViewById(R.id.tv_empty);
                                tv.setVisibility(dramas == null || dramas.length() == 0 ? View.VISIBLE : View.GONE);
                            }catch (Exception e){
                                logMessage(e.getMessage());
                            }
                            logMessage(error.getMessage());
                        }
                    }){
                        @Override
                        protected Response<String> parseNetworkResponse(NetworkResponse response) {
                            String parsed;
                            try {
                                parsed = new String(response.data, "UTF-8");
                                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                            } catch (Exception ee) {
                                logMessage(ee.getMessage());
                                return Response.error(new ParseError(ee));
                            }
                        }
                    };

                    AppController.getInstance().addToRequestQueue(request, "");
                }
            });

        }catch (Exception e){
            logMessage(e.getMessage());
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logMessage(String.valueOf(getUserVisibleHint()));
        // Covers the case where the fragment is already visible when its view is ready; otherwise
        // setUserVisibleHint runs setup later.
        if(getUserVisibleHint() && !initialized){
            setupRecycler();
            initialized = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept because setupRecycler and every callback look up views and the Context through it.
        rootView = inflater.inflate(R.layout.fragment_special, container, false);
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        logMessage(String.valueOf(isVisibleToUser));
        if(isVisibleToUser && !initialized){
            // Before onCreateView the view is null, so setup waits for onActivityCreated. That
            // method then sees the visible hint already stored by the super call.
            if(getView() != null) {
                setupRecycler();
                initialized = true;
            }else
                initialized = false;
        }
    }
}
