/*
 * Runs the home screen: a three-tab pager of drama lists under a title bar that swaps with a
 * search bar, a suggestion list fed by typing, and a results panel that covers the tabs. Typing
 * shows matching saved searches at once and asks the server for suggested texts; search then saves
 * the query, hides the suggestions, shows the panel and calls refresh. refresh resets the paging
 * state and posts a RefreshRunnable, which works with buildUrl, onLastPage, bindList,
 * showEmptyView and stopRefreshing to fill items and the grid. reload raises a generation count so
 * the pager builds fresh tab fragments.
 */
package com.lornelin.kdrama;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.my.AppController;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.lornelin.kdrama.utilities.AppUtils;
import com.lornelin.kdrama.utilities.SpacingDecoration;
import com.lornelin.kdrama.utilities.StringKeys;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Home screen: the On Air, Completed and Special tabs, and a search whose results cover the tabs.
 */
public class ActivityHome extends ActivityController {

	View titleBar, searchBar;
	EditText searchInput;
	/**
	 * searchMode is true while the search bar shows, and search clears it when a tapped suggestion
	 * closes the bar. Every edit of the search text clears ignoreResponses, and search sets it.
	 */
	boolean searchMode, ignoreResponses;
	SwipeRefreshLayout swipeRefresh;
	RecyclerView recyclerView;
	GridLayoutManager layoutManager;
	/**
	 * bindList replaces adapter each time, and the span lookup reads the field, so it always asks
	 * the current adapter.
	 */
	DramaDisplayAdapter adapter;
	/**
	 * bindList hands this same array to each new adapter, and nothing here empties it, so any
	 * refill for a new query has to happen before bindList runs.
	 */
	JSONArray items = new JSONArray();
	/**
	 * Empty means the first page; each reply with a continuation value replaces it.
	 */
	String nextPage = "";
	/**
	 * onLastPage sets lastPageReached, and refresh is the only method here that clears it or
	 * isLoading.
	 */
	boolean lastPageReached, isLoading;
	int visibleItemCount, totalItemCount, firstVisibleItem;
	/**
	 * query is the current search text, "" before any search. refresh hands its value at that
	 * moment to RefreshRunnable.
	 */
	private String query = "";
	private ViewPager pager;
	/**
	 * generation counts reloads. setupPager multiplies it by 3, so each reload's three item ids
	 * differ from the last ones.
	 */
	private int generation;
	private View panel;
	private TextView tvQuery, tvEmpty;
	private RecyclerView suggestions;
	private InterstitialAd interstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// Each block has its own try, so a failure in one, such as a missing view, still lets the
		// later blocks run. Any exception is dropped without a message.
		try {
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayShowTitleEnabled(false);
			}
			titleBar = findViewById(R.id.linear_title_bar);
			searchBar = findViewById(R.id.linear_search_bar);
			searchInput = (EditText) findViewById(R.id.et_search);
			findViewById(R.id.btn_search_toggle).setOnClickListener(new SearchToggleClickListener(this));
			findViewById(R.id.btn_settings).setOnClickListener(new SettingsClickListener(this));
			findViewById(R.id.btn_search_open).setOnClickListener(new SearchOpenClickListener(this));
			findViewById(R.id.btn_search_clear).setOnClickListener(new SearchClearClickListener(this));
			findViewById(R.id.btn_refresh).setOnClickListener(new RefreshClickListener(this));
			findViewById(R.id.btn_reload).setOnClickListener(new ReloadClickListener(this));
			findViewById(R.id.btn_clear_query).setOnClickListener(new ClearQueryClickListener(this));
		} catch (Exception e) {
		}

		try {
			pager = (ViewPager) findViewById(R.id.pager);
			setupPager();
		} catch (Exception e) {
		}

		try {
			suggestions = (RecyclerView) findViewById(R.id.recycler_search);
			suggestions.setLayoutManager(new LinearLayoutManager(this));
			searchInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String text = s.toString();
					// Undoes the flag that search sets, so replies for this new text count again.
					ignoreResponses = false;
					// Empty text hides the list and sends no request, so clearing the field never
					// queries the server.
					if (text.length() == 0) {
						suggestions.setVisibility(View.GONE);
						return;
					}
					// The matching history shows at once; the suggested texts follow with the reply.
					showResults(null, text);
					try {
						// The typed text is URL-encoded as UTF-8 and appended to
						// StringKeys.keys[65], so typing "a b" sends "a+b". Each keystroke sends
						// its own request, and nothing here cancels one sent for older text.
						JsonArrayRequest req = new JsonArrayRequest(StringKeys.keys[65] + URLEncoder.encode(text, "UTF-8"),
								new DramasResponseListener(ActivityHome.this, text), new DramasErrorListener(ActivityHome.this));
						AppController.getInstance().addToRequestQueue(req, "");
					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e) {
		}

		try {
			panel = findViewById(R.id.linear_results);
			tvQuery = (TextView) findViewById(R.id.tv_query);
			tvEmpty = (TextView) findViewById(R.id.tv_empty);
			layoutManager = new GridLayoutManager(this, 2);
			// The adapter's view type is the span size: 1 for an item, 2 for the full-width footer.
			layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					return adapter.getItemViewType(position);
				}
			});
			recyclerView = (RecyclerView) findViewById(R.id.recycler);
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.addItemDecoration(new SpacingDecoration(this));
			swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);
			swipeRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.grey);
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// A pull-to-refresh reloads the current query from its first page.
					refresh();
				}
			});
		} catch (Exception e) {
		}

		try {
			AdView adView = (AdView) findViewById(R.id.av);
			adView.setAdListener(new HomeAdListener(this, adView));
			adView.loadAd(new AdRequest.Builder().build());
			// The interstitial starts loading now so that getInterstitialAd can show it later.
			// onInterstitialClosed loads the next one.
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId("interstitial-placeholder");
			interstitialAd.loadAd(new AdRequest.Builder().build());
		} catch (Exception e) {
		}
	}

	/**
	 * Each call gives the pager new item ids, so it makes fresh tab fragments, which load once each.
	 */
	private void setupPager() {
		// Generation 0 gives ids 0, 1 and 2; after one reload they are 3, 4 and 5.
		// FragmentPagerAdapter tags its fragments by item id, so new ids make it create new
		// fragments instead of reattaching the old ones.
		final int base = generation * 3;
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Position 0 is On Air, 1 is Completed and anything else is Special. getCount
				// keeps positions to 0-2.
				return position == 0 ? new OnAirFragment() : position == 1 ? new CompletedFragment() : new SpecialFragment();
			}

			@Override
			public long getItemId(int position) {
				return base + position;
			}

			@Override
			public int getCount() {
				return 3;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(position == 0 ? R.string.home_on_air : position == 1 ? R.string.home_completed : R.string.home_special);
			}
		});
	}

	final void hideView(View bar) {
		try {
			// bar must be titleBar or searchBar, and the other one is shown. Passing searchBar
			// shows titleBar.
			View other = bar == titleBar ? searchBar : titleBar;
			AlphaAnimation out = new AlphaAnimation(1f, 0f);
			out.setDuration(200);
			// bar is set GONE right after its fade-out starts, and the other bar fades in over the
			// same 200 ms.
			bar.startAnimation(out);
			bar.setVisibility(View.GONE);
			other.setVisibility(View.VISIBLE);
			AlphaAnimation in = new AlphaAnimation(0f, 1f);
			in.setDuration(200);
			// The keyboard comes up once the search bar has faded in.
			if (other == searchBar) {
				searchInput.requestFocus();
				in.setAnimationListener(new AnimationEndListener(this));
			}
			other.startAnimation(in);
		} catch (Exception e) {
		}
	}

	final void search(String q) {
		search(q, false);
	}

	final void search(String q, boolean fromList) {
		try {
			// A tapped suggestion leaves search mode as the search button does.
			if (fromList && searchBar.getVisibility() == View.VISIBLE) {
				searchBar.bringToFront();
				hideView(searchBar);
				searchMode = false;
			}
			// An empty query is still searched, but it is not saved to history.
			if (q.length() > 0) {
				AppUtils.saveSearch(this, q);
			}
			// Suggestion replies still on their way are dropped.
			ignoreResponses = true;
			suggestions.setVisibility(View.GONE);
			showPanel(true);
			// query is set before refresh, because refresh hands the current query to its
			// runnable.
			query = q;
			tvQuery.setText(q);
			refresh();
		} catch (Exception e) {
		}
	}

	final void showResults(JSONArray result, String q) {
		try {
			// History rows come first and are tagged "0" under StringKeys.keys[53]; server texts
			// follow and are tagged "1". A null result, as while typing, gives history rows only.
			// A server text equal to a saved search shows twice.
			JSONArray rows = new JSONArray();
			JSONArray history = AppUtils.getSearchHistory(this, true);
			for (int i = 0; history != null && i < history.length(); i++) {
				JSONObject entry = history.getJSONObject(i);
				// The match is a case-insensitive substring test. With q "Sea", a saved "Deep sea"
				// matches and "Ocean" does not. q must not be null.
				if (entry.optString(StringKeys.keys[62]).toLowerCase().contains(q.toLowerCase())) {
					rows.put(new JSONObject().put(StringKeys.keys[62], entry.optString(StringKeys.keys[62])).put(StringKeys.keys[53], "0"));
				}
			}
			for (int i = 0; result != null && i < result.length(); i++) {
				rows.put(new JSONObject().put(StringKeys.keys[62], result.getString(i)).put(StringKeys.keys[53], "1"));
			}
			suggestions.setAdapter(new SearchResultAdapter(this, rows));
			// An empty row list hides the list instead of showing it blank.
			suggestions.setVisibility(rows.length() > 0 ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
		}
	}

	final void fillSearchText(String s) {
		searchInput.setText(s);
		// Puts the cursor after the filled text, so further typing appends to it.
		searchInput.setSelection(searchInput.getText().length());
	}

	final void showPanel(boolean show) {
		panel.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	final void refresh() {
		// The paging state is reset before the post so that the runnable starts from the first
		// page. Posting runs it on the UI thread after the current work.
		nextPage = "";
		lastPageReached = false;
		isLoading = false;
		swipeRefresh.post(new RefreshRunnable(this, query));
	}

	final void stopRefreshing() {
		swipeRefresh.setRefreshing(false);
	}

	final void reload() {
		// Raising generation before setupPager is what gives the new adapter unused ids. With the
		// same generation the pager would reuse the existing fragments.
		generation++;
		setupPager();
	}

	final String buildUrl(String q) {
		try {
			// The URL is StringKeys.keys[39], then nextPage ("" for the first page), keys[61], the
			// UTF-8 encoded query, keys[64] and AppUtils.getStoredFieldOne. For "my love" the
			// query part is "my+love". Any exception gives "" instead.
			return StringKeys.keys[39] + nextPage + StringKeys.keys[61] + URLEncoder.encode(q, "UTF-8") + StringKeys.keys[64]
					+ AppUtils.getStoredFieldOne(this);
		} catch (Exception e) {
			return "";
		}
	}

	final void onLastPage() {
		lastPageReached = true;
	}

	final void showEmptyView(boolean show) {
		tvEmpty.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	final void bindList() {
		// A scroll listener left from an earlier query would page that query into this list.
		recyclerView.clearOnScrollListeners();
		// The adapter is rebuilt around the same items array, so the grid starts over from the top
		// at each bind.
		adapter = new DramaDisplayAdapter(this, items);
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Shows the interstitial and hands it back when one has loaded; null otherwise.
	 */
	final InterstitialAd getInterstitialAd() {
		try {
			if (interstitialAd != null && interstitialAd.isLoaded()) {
				interstitialAd.show();
				return interstitialAd;
			}
		} catch (Exception e) {
		}
		return null;
	}

	final void onInterstitialClosed() {
		try {
			// Loads the next ad so a later getInterstitialAd call finds one ready. If onCreate
			// never made the object, the exception is swallowed.
			interstitialAd.loadAd(new AdRequest.Builder().build());
		} catch (Exception e) {
		}
	}
}
