/*
 * Lists dramas in a two-column grid loaded by Volley GET requests, with pull to refresh and paging
 * as the user scrolls to the end. onCreate reads the request parameters from the intent, sets up
 * the toolbar, grid, refresh handler and ad banner, then calls loadDramas. loadDramas replaces
 * items with the first page and binds a new adapter to it. Its scroll listener then appends later
 * pages to that same array, using the shared nextToken, noMorePages and loadingMore state.
 */
package com.lornelin.kdrama;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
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
import com.lornelin.kdrama.utilities.SpacingDecoration;
import com.lornelin.kdrama.utilities.StringKeys;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

public class ActivityDramaList extends ActivityController {

	/**
	 * Backs the adapter: a first-page load replaces it with a new array, and paging appends to it.
	 */
	JSONArray items = new JSONArray();
	DramaListAdapter adapter;
	SwipeRefreshLayout swipeRefresh;
	/**
	 * Page token put into the URL; an empty string asks for the first page, and each response
	 * carrying the token key replaces it.
	 */
	String nextToken = "";
	/**
	 * noMorePages stops scroll paging until a refresh resets it; loadingMore is true while a page
	 * request is outstanding.
	 */
	boolean noMorePages, loadingMore;
	int visibleCount, totalCount, firstVisibleItem;
	private RecyclerView recyclerView;
	GridLayoutManager layoutManager;
	private String title;
	private JSONObject requestParams;
	/**
	 * Read once from AppUtils.getStoredFieldOne when first needed, then reused as the tail of
	 * every URL.
	 */
	String baseUrl;
	String dramaId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drama_list);
		try {
			// The parameters arrive as a JSON string under keys[21], and they give the title and
			// dramaId; without them both stay null.
			HashMap<String, String> map = AppUtils.getInstance().getMapExtra(getIntent());
			if (map != null && map.containsKey(StringKeys.keys[21])) {
				requestParams = new JSONObject(map.get(StringKeys.keys[21]));
				title = requestParams.getString(StringKeys.keys[20]);
				dramaId = requestParams.getString(StringKeys.keys[31]);
			}
		} catch (Exception e) {
		}

		try {
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
			TextView tvTitle = (TextView) findViewById(R.id.tv_title);
			tvTitle.setText(title == null ? "" : title);
		} catch (Exception e) {
		}

		try {
			// The span size returned is the adapter's view type, so in this two-column grid a view
			// type of 2 fills a row and a view type of 1 takes half of it.
			layoutManager = new GridLayoutManager(this, 2);
			layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					return adapter.getItemViewType(position);
				}
			});
			SpacingDecoration decoration = new SpacingDecoration(this);
			recyclerView = (RecyclerView) findViewById(R.id.recycler);
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.addItemDecoration(decoration);
			swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);
			swipeRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.grey);
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// Resetting the token and the last-page flag makes loadDramas fetch page one
					// again.
					nextToken = "";
					noMorePages = false;
					loadDramas();
				}
			});
			// Binds the still empty items so that the grid has an adapter before any response
			// arrives.
			setupAdapter();
			loadDramas();
		} catch (Exception e) {
		}

		try {
			//Setup ad banner here
			final AdView adView = (AdView) findViewById(R.id.av);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			// The banner's visibility follows the ad result: it is hidden when loading fails and
			// shown once an ad arrives.
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int i) {
					super.onAdFailedToLoad(i);
					adView.setVisibility(View.GONE);
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					adView.setVisibility(View.VISIBLE);
				}
			});
		} catch (Exception e) {
		}
	}

	private void setupAdapter() {
		try {
			// A new adapter is made on every call, so that after items is replaced the grid is
			// bound to the new array.
			adapter = new DramaListAdapter(this, items, requestParams);
			recyclerView.setAdapter(adapter);
		} catch (Exception e) {
		}
	}

	final void loadDramas() {
		try {
			// Runs later on the view's message queue, so the spinner and request start after
			// onCreate has returned.
			swipeRefresh.post(new Runnable() {
				@Override
				public void run() {
					swipeRefresh.setRefreshing(true);
					// Built as keys[22] + nextToken + keys[23] + dramaId + keys[24] + baseUrl;
					// after a refresh nextToken is empty.
					String url = StringKeys.keys[22] + nextToken + StringKeys.keys[23] + dramaId + StringKeys.keys[24];
					if (baseUrl == null || baseUrl.length() == 0) {
						baseUrl = AppUtils.getInstance().getStoredFieldOne(ActivityDramaList.this);
					}
					url += baseUrl;
					StringRequest req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
						@Override
						public void onResponse(String res) {
							try {
								// An empty body gives an empty list rather than an error.
								if (res == null || res.length() <= 0) {
									items = new JSONArray();
								} else {
									JSONObject responseObject = new JSONObject(res);
									// A missing token marks this as the last page; nextToken then
									// keeps its old value, but noMorePages blocks further
									// requests.
									if (responseObject.has(StringKeys.keys[27])) {
										nextToken = responseObject.getString(StringKeys.keys[27]);
									} else {
										noMorePages = true;
									}
									items = responseObject.getJSONArray(StringKeys.keys[28]);
								}
								setupAdapter();
								// The listener of an earlier load would page into this list too.
								recyclerView.clearOnScrollListeners();
								recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
									@Override
									public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
										try {
											// Pages only on downward scrolls, when more pages
											// exist, none is in flight and no refresh is running.
											if (dy > 0 && !noMorePages && !loadingMore && !swipeRefresh.isRefreshing()) {
												visibleCount = layoutManager.getChildCount();
												totalCount = layoutManager.getItemCount();
												firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
												// For example, 6 visible rows starting at position
												// 14 of 20 items give 6 + 14 >= 20, so the next page
												// is requested.
												if (visibleCount + firstVisibleItem >= totalCount) {
													// Set before the request so later scroll events send
													// no duplicate; the reply or the error clears it.
													loadingMore = true;
													// A refresh replaces items; this page belongs to pageItems.
													final JSONArray pageItems = items;
													// Appends a placeholder object with footer "1" as
													// the last row; the reply or the error removes it
													// again.
													items.put(new JSONObject().put("footer", "1"));
													adapter.notifyItemInserted(items.length() - 1);
													String url = StringKeys.keys[22] + nextToken + StringKeys.keys[23] + dramaId + StringKeys.keys[24];
													if (baseUrl == null || baseUrl.length() == 0) {
														baseUrl = AppUtils.getInstance().getStoredFieldOne(ActivityDramaList.this);
													}
													url += baseUrl;
													StringRequest req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
														@Override
														public void onResponse(String res) {
															try {
																// A page for a list that a refresh has replaced is dropped.
																if (pageItems != items) {
																	return;
																}
																// Removes that placeholder before the new page's
																// entries are appended one by one.
																items.remove(items.length() - 1);
																if (res != null && res.length() > 0) {
																	JSONObject responseObject = new JSONObject(res);
																	if (responseObject.has(StringKeys.keys[27])) {
																		nextToken = responseObject.getString(StringKeys.keys[27]);
																	} else {
																		noMorePages = true;
																	}
																	JSONArray tempItems = responseObject.getJSONArray(StringKeys.keys[28]);
																	for (int i = 0; i < tempItems.length(); i++) {
																		items.put(tempItems.get(i));
																	}
																}
															} catch (Exception e) {
															} finally {
																// Runs even when parsing fails, so paging can resume
																// and the grid redraws.
																loadingMore = false;
																adapter.notifyDataSetChanged();
															}
														}
													}, new Response.ErrorListener() {
														@Override
														public void onErrorResponse(VolleyError error) {
															// Drops the footer so that a later scroll can try again.
															if (pageItems == items) {
																items.remove(items.length() - 1);
															}
															loadingMore = false;
															adapter.notifyDataSetChanged();
														}
													}) {
														@Override
														protected Response<String> parseNetworkResponse(NetworkResponse response) {
															try {
																// Decodes the body as UTF-8 whatever charset the
																// headers name; a decoding failure becomes a
																// ParseError for the error listener.
																String utf8String = new String(response.data, "UTF-8");
																return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
															} catch (Exception e) {
																return Response.error(new ParseError(e));
															}
														}
													};
													// Queued with an empty tag, like the first-page
													// request.
													AppController.getInstance().addToRequestQueue(req, "");
												}
											}
										} catch (Exception e) {
										}
									}
								});
								// After page one is bound, the spinner stops and the empty label
								// shows only when items has no entries.
								swipeRefresh.setRefreshing(false);
								boolean showEmpty = items == null || items.length() == 0;
								try {
									TextView tvEmpty = (TextView) findViewById(R.id.tv_empty);
									tvEmpty.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
								} catch (Exception e) {
								}
							} catch (Exception e) {
								// A parse failure also stops the spinner, but it leaves the empty
								// label as it was.
								swipeRefresh.setRefreshing(false);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// On a network error the previous items stay, so the empty label shows
							// only if nothing had been loaded before.
							swipeRefresh.setRefreshing(false);
							boolean showEmpty = items == null || items.length() == 0;
							try {
								TextView tvEmpty = (TextView) findViewById(R.id.tv_empty);
								tvEmpty.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
							} catch (Exception e) {
							}
						}
					}) {
						@Override
						protected Response<String> parseNetworkResponse(NetworkResponse response) {
							try {
								// Same UTF-8 decoding as the paging request.
								String utf8String = new String(response.data, "UTF-8");
								return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
							} catch (Exception e) {
								return Response.error(new ParseError(e));
							}
						}
					};
					AppController.getInstance().addToRequestQueue(req, "");
				}
			});
		} catch (Exception e) {
		}
	}

}
