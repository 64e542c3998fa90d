/*
 * Shows the dramas for one id, taken from the fragment arguments, in a two-column grid with
 * pull-to-refresh, caching responses through AppUtils. onCreateView stores rootView, onCreate
 * reads dramaId, and onActivityCreated wires the grid and refresh layout, binds an empty adapter
 * and calls loadDramas. loadDramas requests a short response for the id and compares it with the
 * cached one. Only when they differ does it request the full list, cache both responses and show
 * the list. Every other outcome shows the full list cached from an earlier load. showDramas
 * rebinds the adapter and toggles the empty view, and it always stops the spinner.
 */
package com.lornelin.kdrama;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.my.MyNetworkRequest;
import com.lornelin.kdrama.utilities.AppUtils;
import com.lornelin.kdrama.utilities.SpacingDecoration;
import com.lornelin.kdrama.utilities.StringKeys;

import java.util.HashMap;

import org.json.JSONArray;

public final class DramaListFragment extends Fragment {

    /**
     * Set in onCreateView and used afterwards as the Context for the adapter, the cache and the
     * requests, so those calls need the view to exist.
     */
    View rootView;
    private RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    /**
     * Stays null when there are no arguments; string concatenation then gives cache keys ending in
     * "null".
     */
    String dramaId;

    /**
     * Empty at first, so the adapter bound in onActivityCreated shows no rows until a load
     * finishes.
     */
    private JSONArray dramas = new JSONArray();

    private static void logMessage(String message) {
        // Debug output is disabled.
    }

    /**
     * A new adapter is made each time because DramaAdapter keeps the array reference it is given,
     * and showDramas replaces that reference.
     */
    private void setupAdapter(){
        DramaAdapter adapter = new DramaAdapter(rootView.getContext(), dramas);
        recyclerView.setAdapter(adapter);
    }

    /**
     * A JSON parse failure jumps to the catch: the previous list and adapter stay and the empty
     * view is not updated, but the spinner still stops. With null or empty input the previous list
     * is kept, so the empty view follows it; with 5 rows already shown, the view stays hidden.
     */
    final void showDramas(String dramaString){
        boolean empty = true;
        try{
            if(dramaString != null && dramaString.length() > 0){
                dramas = new JSONArray(dramaString);
                setupAdapter();
            }else {
                String cacheKey = StringKeys.keys[0]+StringKeys.keys[1]+StringKeys.keys[3] + dramaId;
                // Clearing the cached check response makes the next non-empty check response
                // differ from it, so the full list is requested again instead of the empty cache
                // being reused.
                AppUtils.getInstance().writeCache(rootView.getContext(), cacheKey, "");
            }
            empty = dramas == null || dramas.length() == 0;
            try{
                TextView tv = rootView.findViewById(R.id.tv_empty);
                tv.setVisibility(empty ? View.VISIBLE : View.GONE);
            }catch (Exception ee){
                logMessage(ee.getMessage());
            }
        }catch (Exception e){
            logMessage(e.getMessage());
        }finally {
            // Runs on every path, including parse failures, so the spinner never stays on after a
            // load.
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Posted to the refresh layout so the spinner and request start from its message queue, once
     * the view can show the spinner.
     */
    final void loadDramas() {
        try{
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);

                    HashMap<String, String> params = new HashMap<>();
                    // The same params map, holding dramaId under keys[9], is sent with both
                    // requests.
                    params.put(StringKeys.keys[9], dramaId);
                    String url = StringKeys.keys[0]+StringKeys.keys[1]+StringKeys.keys[3]+StringKeys.keys[7];
                    // cacheKey holds the short check response, and cacheHashKey holds the full
                    // list under the decimal text of cacheKey's hashCode. An int hash can be
                    // negative, so that key may begin with "-".
                    final String cacheKey = StringKeys.keys[0]+StringKeys.keys[1]+StringKeys.keys[3] + dramaId;
                    final String cacheHashKey = String.valueOf(cacheKey.hashCode());

                    MyNetworkRequest.getInstance().makeStringRequest(rootView.getContext(), url, null, params, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String result) {
                            logMessage(result);
                            // A "-1" reply is handled like a failed request and falls back to the
                            // cached list.
                            if(result != null && !result.equals("-1")){
                                String cachedResult = AppUtils.getInstance().readCache(rootView.getContext(), cacheKey);
                                // The list is fetched again only when the server's response differs from the cached one.
                                if(!cachedResult.equals(result)) {
                                    String detailsUrl = StringKeys.keys[0]+StringKeys.keys[1]+StringKeys.keys[3]+StringKeys.keys[8];
                                    MyNetworkRequest.getInstance().makeStringRequest(rootView.getContext(), detailsUrl, null, params, new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String dramaDetails) {
                                            logMessage(dramaDetails);
                                            // The check response is cached only after a usable
                                            // full list arrives. A failed or empty second request
                                            // therefore leaves the old check value, and the next
                                            // load requests the list again.
                                            if(dramaDetails != null && !dramaDetails.equals("null") && dramaDetails.length() > 0) {
                                                AppUtils.getInstance().writeCache(rootView.getContext(), cacheKey, result);
                                                AppUtils.getInstance().writeCache(rootView.getContext(), cacheHashKey, dramaDetails);
                                                showDramas(dramaDetails);
                                            }else {
                                                try {
                                                    String cacheKey = StringKeys.keys[0]+StringKeys.keys[1]+StringKeys.keys[3] + dramaId;
                                                    String cacheHashKey = String.valueOf(cacheKey.hashCode());
                                                    String cachedResult = AppUtils.getInstance().readCache(rootView.getContext(), cacheHashKey);
                                                    // With nothing cached, showDramas receives an empty
                                                    // string and clears the check cache, which makes the
                                                    // next load fetch again.
                                                    showDramas(cachedResult);
                                                }catch (Exception ee){
                                                    logMessage(ee.getMessage());
                                                }
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            logMessage(error.getMessage());
                                            try {
                                                String cacheKey = StringKeys.keys[0]+StringKeys.keys[1]+StringKeys.keys[3] + dramaId;
                                                String cacheHashKey = String.valueOf(cacheKey.hashCode());
                                                String cachedResult = AppUtils.getInstance().readCache(rootView.getContext(), cacheHashKey);
                                                showDramas(cachedResult);
                                            }catch (Exception ee){
                                                logMessage(ee.getMessage());
                                            }
                                        }
                                    }, false);
                                }else {
                                    try {
                                        String cacheKey = StringKeys.keys[0]+StringKeys.keys[1]+StringKeys.keys[3] + dramaId;
                                        String cacheHashKey = String.valueOf(cacheKey.hashCode());
                                        String cachedDramas = AppUtils.getInstance().readCache(rootView.getContext(), cacheHashKey);
                                        showDramas(cachedDramas);
                                    }catch (Exception ee){
                                        logMessage(ee.getMessage());
                                    }
                                }
                            }else{
                                try {
                                    String cacheKey = StringKeys.keys[0]+StringKeys.keys[1]+StringKeys.keys[3] + dramaId;
                                    String cacheHashKey = String.valueOf(cacheKey.hashCode());
                                    String cachedResult = AppUtils.getInstance().readCache(rootView.getContext(), cacheHashKey);
                                    showDramas(cachedResult);
                                }catch (Exception ee){
                                    logMessage(ee.getMessage());
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            logMessage(error.getMessage());
                            try {
                                String cacheKey = StringKeys.keys[0]+StringKeys.keys[1]+StringKeys.keys[3] + dramaId;
                                String cacheHashKey = String.valueOf(cacheKey.hashCode());
                                String cachedResult = AppUtils.getInstance().readCache(rootView.getContext(), cacheHashKey);
                                showDramas(cachedResult);
                            }catch (Exception ee){
                                logMessage(ee.getMessage());
                            }
                        }
                    },false);
                }
            });
        }catch (Exception e){
            logMessage(e.getMessage());
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try{
            // Two columns, matching the column count DramaAdapter's cells are sized for.
            int columns = 2;
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columns);
            SpacingDecoration decoration = new SpacingDecoration(getContext());

            recyclerView = rootView.findViewById(R.id.recycler);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(decoration);

            refreshLayout = rootView.findViewById(R.id.swipe);
            refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.grey);
            // Pull-to-refresh reruns the whole check-then-fetch sequence.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadDramas();
                }
            });

            // An adapter is bound before the first load so the grid is never without one while the
            // requests run.
            setupAdapter();

            loadDramas();
        }catch (Exception e){
            logMessage(e.getMessage());
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // dramaId is read under keys[9], the same key loadDramas uses as the request parameter
            // name.
            dramaId = bundle.getString(StringKeys.keys[9]);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for onActivityCreated and the loads, which run after this.
        rootView = inflater.inflate(R.layout.fragment_drama, container, false);
        return rootView;
    }
}
