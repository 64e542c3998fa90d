package com.lornelin.kdrama;

import android.support.v7.widget.RecyclerView;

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

/**
 * Loads further pages when the list is scrolled to its end, appending a footer row while the
 * request runs.
 */
final class HomeScrollListener extends RecyclerView.OnScrollListener {
    final ActivityHome activity;
    final String query;

    HomeScrollListener(ActivityHome homeactivity, String query) {
        activity = homeactivity;
        this.query = query;
    }

    @Override
    public final void onScrolled(RecyclerView recyclerview, int dx, int dy) {
        try {
            // Only downward scrolls (dy > 0) trigger a load, and never after the last page, during
            // another page load, or during a refresh.
            if (dy > 0 && !activity.lastPageReached && !activity.isLoading && !activity.swipeRefresh.isRefreshing()) {
                activity.visibleItemCount = activity.layoutManager.getChildCount();
                activity.totalItemCount = activity.layoutManager.getItemCount();
                activity.firstVisibleItem = activity.layoutManager.findFirstVisibleItemPosition();
                // The end is reached when visible plus first visible index covers the total.
                // Example: 5 visible from position 15 with 20 items gives 20 >= 20.
                if (activity.visibleItemCount + activity.firstVisibleItem >= activity.totalItemCount) {
                    // Set before the request so further scroll events cannot queue a second load;
                    // the reply or the error clears it.
                    activity.isLoading = true;
                    // A new query replaces items; this page belongs to pageItems.
                    final JSONArray pageItems = activity.items;
                    // Footer row shown while the next page loads
                    JSONObject obj = new JSONObject();
                    obj.put("footer", "1");
                    activity.items.put(obj);
                    activity.adapter.notifyItemInserted(activity.items.length() - 1);
                    // Requests the next page with GET for the same query.
                    StringRequest request = new StringRequest(Request.Method.GET, activity.buildUrl(query), new Response.Listener<String>() {
                        @Override
                        public final void onResponse(String response) {
                            // A page of a query that a new one has replaced is dropped; refresh
                            // has already reset isLoading for the new query.
                            if (pageItems != activity.items) {
                                return;
                            }
                            try {
                                // Drop the footer row before appending the new page
                                activity.items.remove(activity.items.length() - 1);
                                JSONObject dramaobj;
                                // An empty body only removes the footer; the items stay as they
                                // were.
                                if (response != null && response.length() > 0) {
                                    dramaobj = new JSONObject(response);
                                    // Same rule as the first page: keys[27] updates nextPage, and
                                    // its absence marks the last page.
                                    if (dramaobj.has(StringKeys.keys[27])) {
                                        activity.nextPage = dramaobj.getString(StringKeys.keys[27]);
                                    } else {
                                        activity.onLastPage();
                                    }
                                    JSONArray datajsonarray = dramaobj.getJSONArray(StringKeys.keys[28]);
                                    // Entries are appended one at a time, so existing rows keep
                                    // their positions.
                                    for (int i = 0; i < datajsonarray.length(); i++)
                                        activity.items.put(datajsonarray.get(i));

                                }
                            } catch (Exception ex) {
                            } finally {
                                // Runs even when parsing fails, so paging can resume and the
                                // footer removal is redrawn.
                                activity.isLoading = false;
                                activity.adapter.notifyDataSetChanged();
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public final void onErrorResponse(VolleyError volleyerror) {
                            // Drop the footer row so that a later scroll can try again.
                            if (pageItems == activity.items) {
                                activity.items.remove(activity.items.length() - 1);
                                activity.isLoading = false;
                                activity.adapter.notifyDataSetChanged();
                            }
                        }


                    }) {

                        @Override
                        protected final Response<String> parseNetworkResponse(
                                NetworkResponse networkresponse) {
                            try {
                                return Response.success(
                                        new String(networkresponse.data, "UTF-8"), HttpHeaderParser
                                                .parseCacheHeaders(networkresponse));
                            } catch (Exception exception) {
                                return Response.error(new ParseError(exception));
                            }

                        }

                    };
                    AppController.getInstance().addToRequestQueue(request, "");
                }
            }
        } catch (Exception exception) {
        }

    }

}
