/*
 * Loads the first page of results for one query and rebuilds the home list from it. The run method
 * turns on the swipe spinner and queues a GET request to buildUrl(query). A good reply replaces
 * the activity's items with the array under StringKeys.keys[28]. It also stores the next-page
 * value under StringKeys.keys[27], or calls onLastPage when that key is absent. It then switches
 * the empty view, rebinds the list and attaches a HomeScrollListener for the same query to fetch
 * later pages. Items, nextPage and swipeRefresh are shared with the activity and its other
 * listeners.
 */
package com.lornelin.kdrama;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.my.AppController;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import com.lornelin.kdrama.utilities.StringKeys;

final class RefreshRunnable implements Runnable {
    final ActivityHome activity;
    final String query;

    RefreshRunnable(ActivityHome homeactivity, String query) {
        activity = homeactivity;
        this.query = query;
    }

    @Override
    public final void run() {
        // Every path through both callbacks turns this spinner off again, including parse
        // failures, which reach the error listener.
        activity.swipeRefresh.setRefreshing(true);
        StringRequest stringrequest = new StringRequest(Request.Method.GET, activity.buildUrl(query), new Response.Listener<String>() {
            @Override
            public final void onResponse(String response) {
                try {
                    // A null or empty body is treated as no results: items becomes an empty array
                    // and the empty view is shown.
                    if (response != null && response.length() > 0) {
                        JSONObject dramaobj = new JSONObject(response);
                        if (dramaobj.has(StringKeys.keys[27])) {
                            activity.nextPage = dramaobj.getString(StringKeys.keys[27]);
                        } else {
                            activity.onLastPage();
                        }
                        activity.items = dramaobj.getJSONArray(StringKeys.keys[28]);
                    } else {
                        activity.items = new JSONArray();
                    }
                    // For example, a reply whose data array has zero entries shows the empty view,
                    // while one entry hides it.
                    if (activity.items == null || activity.items.length() <= 0) {
                        activity.showEmptyView(true);
                    } else {
                        activity.showEmptyView(false);
                    }
                    activity.bindList();
                    try {
                        // The listener carries this query, so every later page is requested with
                        // the same search.
                        activity.recyclerView.addOnScrollListener(new HomeScrollListener(activity, query));
                    } catch (Exception exception) {
                    }
                    activity.swipeRefresh.setRefreshing(false);
                    // Only a successful load disables swipe refresh; the exception and error paths
                    // stop the spinner but leave it enabled.
                    activity.swipeRefresh.setEnabled(false);
                } catch (Exception e) {
                    // JSON or binding errors land here; items keep whatever the try block had
                    // already set.
                    activity.swipeRefresh.setRefreshing(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public final void onErrorResponse(VolleyError volleyerror) {
                activity.swipeRefresh.setRefreshing(false);
            }
        }) {

            @Override
            protected final Response<String> parseNetworkResponse(NetworkResponse networkresponse) {
                try {
                    // The body is decoded as UTF-8 whatever charset the response declares. Cache
                    // headers come from the response.
                    return Response.success(new String(networkresponse.data, "UTF-8"), HttpHeaderParser
                            .parseCacheHeaders(networkresponse));
                } catch (Exception e) {
                    return Response.error(new ParseError(e));
                }
            }

        };
        // Run returns at once; the callbacks above fire later, when Volley delivers the reply.
        AppController.getInstance().addToRequestQueue(stringrequest, "");
    }
}
