/*
 * Tests ActivityHome's search bar against the stub server. Typed text brings history and
 * suggestion rows, a submitted query lists dated results that page as the list scrolls, and
 * results open the matching player. Each test calls openHome(), which follows ActivityMain into
 * ActivityHome and stores the StubServer in the field that count() reads. The tests wait by idling
 * the main looper until ActivityHome's fields change: adapter for a newly bound result list, items
 * and isLoading for paging, and swipeRefresh for the spinner.
 */
package com.lornelin.kdrama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lornelin.kdrama.utilities.AppUtils;
import com.lornelin.kdrama.utilities.StringKeys;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** The home screen's search against the stub server, from a start through ActivityMain. */
@RunWith(RobolectricTestRunner.class)
public class HomeSearchTest {

    /**
     * Set by openHome, so count() reads only the current test's request log.
     */
    private StubServer server;

    /** Starts ActivityMain as the app does (it caches the details) and opens the ActivityHome it starts. */
    private ActivityHome openHome() throws Exception {
        server = TestSupport.server();
        Robolectric.buildActivity(ActivityMain.class).setup();
        final Intent[] next = new Intent[1];
        // ActivityMain starts ActivityHome only after its details are cached, so the started
        // intent is polled from the application's shadow for up to ten seconds. The one-element
        // array lets the lambda hand the intent out.
        assertTrue(TestSupport.idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000));
        return Robolectric.buildActivity(ActivityHome.class, next[0]).setup().get();
    }

    /** Runs the action and waits until a new result list is bound. */
    private static void bound(final ActivityHome home, Runnable action) throws Exception {
        // A new result list is detected by reference: the adapter field must hold a different
        // object, and the spinner must have stopped.
        final Object before = home.adapter;
        action.run();
        assertTrue(TestSupport.idleUntil(() -> home.adapter != before && !home.swipeRefresh.isRefreshing(), 10000));
    }

    private static void submit(final ActivityHome home, final String q) throws Exception {
        // The toggle opens the search input; the open button is clicked inside bound, so submit
        // returns only once results are bound.
        home.findViewById(R.id.btn_search_toggle).performClick();
        home.searchInput.setText(q);
        bound(home, () -> home.findViewById(R.id.btn_search_open).performClick());
    }

    /** Scrolls to the end of the results and waits for the page load it starts. */
    private static void scrollToEnd(final ActivityHome home) throws Exception {
        // Counting items rather than rows means growth shows a page was appended; isLoading false
        // shows the load has ended.
        final int before = home.items.length();
        home.recyclerView.scrollBy(0, 20000);
        assertTrue(TestSupport.idleUntil(() -> home.items.length() > before && !home.isLoading, 10000));
    }

    /** The texts of the laid-out rows (a row's tv_name, or tv_title + " / " + tv_publish_date). */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Suggestion and history rows have tv_name; result rows have tv_title and a date,
            // joined as "title / date".
            TextView name = row.findViewById(R.id.tv_name);
            TextView title = row.findViewById(R.id.tv_title);
            if (name != null) rows.add(name.getText().toString());
            else if (title != null) rows.add(title.getText() + " / " + ((TextView) row.findViewById(R.id.tv_publish_date)).getText());
        }
        return rows;
    }

    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Requiring the " / " right after the text means only result rows match, and "Episode
            // 2" never matches "Episode 24".
            if (rows(list).get(i).startsWith(text + " / ")) return list.getChildAt(i);
        }
        throw new AssertionError(text + " not in " + rows(list));
    }

    private static int colour(RecyclerView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getCurrentTextColor();
    }

    private int count(String part) {
        int n = 0;
        // Requests are matched as plain text, so a query's spaces appear as '+', as in
        // "q=City+of+Lanterns+Episode+2".
        for (String r : server.requests()) if (r.contains(part)) n++;
        return n;
    }

    @Test
    public void typingShowsHistoryAndSuggestionsAndRowsFillOrSearch() throws Exception {
        final ActivityHome home = openHome();
        final RecyclerView list = home.findViewById(R.id.recycler_search);
        int black = ContextCompat.getColor(home, R.color.black), accent = ContextCompat.getColor(home, R.color.colorAccent);
        home.findViewById(R.id.btn_search_toggle).performClick();
        home.searchInput.setText("lantern");
        // With no history yet, all four rows are suggestions, and every one is black.
        assertTrue(TestSupport.idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 4, 10000));
        assertEquals(Arrays.asList("City of Lanterns", "City of Lanterns Episode 1", "City of Lanterns Episode 2",
                "Cast Interview: City of Lanterns"), rows(list));
        for (int i = 0; i < 4; i++) assertEquals(black, colour(list, i));

        View row = list.getChildAt(2);
        // The push icon copies the row's text into the input and puts the cursor at its end.
        row.findViewById(R.id.iv_push).performClick();
        assertEquals("City of Lanterns Episode 2", home.searchInput.getText().toString());
        assertEquals(home.searchInput.length(), home.searchInput.getSelectionStart());
        // That text change sent another suggestion request; the tap searches before its reply comes.
        row.performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, home.titleBar.getVisibility());
        assertFalse(home.searchMode);
        assertEquals(View.VISIBLE, home.findViewById(R.id.linear_results).getVisibility());
        // Two requests carry this query: the suggestion request from the pushed text and the
        // search itself.
        assertTrue(TestSupport.idleUntil(() -> count("q=City+of+Lanterns+Episode+2") == 2 && home.adapter != null, 10000));
        // Idling half a second lets the late suggestion reply arrive; the list must still be
        // hidden after it.
        TestSupport.idleUntil(() -> false, 500);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(Arrays.asList("City of Lanterns Episode 2 / 2019-04-10"), rows(home.recyclerView));

        home.findViewById(R.id.btn_search_toggle).performClick();
        home.searchInput.setText("lant");
        // One row shows at once: the saved history entry matches "lant" before any suggestion
        // reply arrives.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(TestSupport.idleUntil(() -> list.getChildCount() == 5, 10000));
        assertEquals("City of Lanterns Episode 2", rows(list).get(0));
        // The history row comes first in the accent colour, and suggestions follow in black.
        assertEquals(accent, colour(list, 0));
        assertEquals("City of Lanterns", rows(list).get(1));
        assertEquals(black, colour(list, 1));
    }

    @Test
    public void submitSavesQueryListsDatedResultsPagesAndOpensPlayers() throws Exception {
        final ActivityHome home = openHome();
        submit(home, "cranes");
        assertEquals(View.VISIBLE, home.titleBar.getVisibility());
        assertEquals("cranes", ((TextView) home.findViewById(R.id.tv_query)).getText().toString());
        assertEquals(20, home.items.length());
        assertEquals("Paper Cranes Episode 1 / 2018-06-14", rows(home.recyclerView).get(0));
        assertFalse(home.lastPageReached);

        // A failed page drops its footer, and the next scroll asks again.
        JSONObject data = TestSupport.data();
        // Revoking the api_key in the details payload makes the next page request fail.
        data.getJSONObject("payloads").getJSONObject("details").put("api_key", "revoked");
        TestSupport.writeData(data);
        home.recyclerView.scrollBy(0, 20000);
        // The scroll sets isLoading at once, before any reply.
        assertTrue(home.isLoading);
        assertTrue(TestSupport.idleUntil(() -> !home.isLoading, 10000));
        assertEquals(20, home.items.length());
        // The scroll that follows is asserted to load the rest, so this call must come before it.
        TestSupport.server();
        home.recyclerView.scrollBy(0, -300);
        scrollToEnd(home);
        // 25 results are the whole set: lastPageReached is set, and a further scroll starts no
        // load and leaves 25.
        assertEquals(25, home.items.length());
        assertTrue(home.lastPageReached);
        home.recyclerView.scrollBy(0, -300);
        home.recyclerView.scrollBy(0, 20000);
        assertFalse(home.isLoading);
        assertEquals(25, home.items.length());

        row(home.recyclerView, "Paper Cranes Ending Explained").performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityPlayer.class.getName(), started.getComponent().getClassName());
        // A non-episode result opens ActivityPlayer with c09 under keys[54] in the "map" extra.
        assertEquals("c09", ((java.util.HashMap<?, ?>) started.getSerializableExtra("map")).get(StringKeys.keys[54]));
        row(home.recyclerView, "Paper Cranes Episode 24").performClick();
        // An episode result opens ActivityDramaPlayer instead.
        assertEquals(ActivityDramaPlayer.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        submit(home, "no such words");
        assertEquals(0, home.items.length());
        assertEquals(View.VISIBLE, home.findViewById(R.id.linear_results).findViewById(R.id.tv_empty).getVisibility());
        JSONArray history = AppUtils.getSearchHistory(home, true);
        assertEquals(2, history.length());
        // Newest first: the failed "no such words" search is still saved, ahead of "cranes", with
        // each term under keys[62].
        assertEquals("no such words", history.getJSONObject(0).getString(StringKeys.keys[62]));
        assertEquals("cranes", history.getJSONObject(1).getString(StringKeys.keys[62]));
    }

    @Test
    public void clearQueryRefreshAndReload() throws Exception {
        final ActivityHome home = openHome();
        submit(home, "lantern");
        assertEquals(3, home.items.length());
        // Clearing the query binds the unfiltered results; the history still holds only "lantern".
        bound(home, () -> home.findViewById(R.id.btn_clear_query).performClick());
        assertEquals("", ((TextView) home.findViewById(R.id.tv_query)).getText().toString());
        assertEquals(1, AppUtils.getSearchHistory(home, true).length());
        scrollToEnd(home);
        assertEquals(40, home.items.length());
        // Two pages of 20 make 40, and the first row of the second page is "Paper Cranes Episode
        // 3".
        assertEquals("Paper Cranes Episode 3", home.items.getJSONObject(20).getJSONObject(StringKeys.keys[29]).getString(StringKeys.keys[20]));

        // Refresh starts over with one page of 20 and clears lastPageReached.
        bound(home, () -> home.findViewById(R.id.btn_refresh).performClick());
        assertEquals(20, home.items.length());
        assertFalse(home.lastPageReached);
        assertEquals("Moonlight Harbor Episode 1 / 2019-03-02", rows(home.recyclerView).get(0));

        // A reply without its list stops the spinner.
        TestSupport.rawReply("/v3/search", "{}");
        int searches = count("/v3/search");
        home.findViewById(R.id.btn_refresh).performClick();
        assertTrue(TestSupport.idleUntil(() -> count("/v3/search") > searches && !home.swipeRefresh.isRefreshing(), 10000));

        // Reload is checked by the count of requests containing " onair" rising, and the results
        // panel hides at once.
        int loads = count(" onair");
        home.findViewById(R.id.btn_reload).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.linear_results).getVisibility());
        assertTrue(TestSupport.idleUntil(() -> count(" onair") > loads, 10000));
    }

    @Test
    public void historyKeepsTwentyNewestFirstWithoutRepeats() throws Exception {
        ActivityHome home = openHome();
        // Saves q0 through q21, then repeats q5 and q21, and saves q3 while offline. Repeats move
        // to the front instead of being added twice, and 20 entries are kept, so q0 and q1, the
        // oldest, drop out.
        for (int i = 0; i < 22; i++) AppUtils.saveSearch(home, "q" + i);
        AppUtils.saveSearch(home, "q5");
        AppUtils.saveSearch(home, "q21");
        // Saved offline, a term still joins the history.
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        AppUtils.saveSearch(home, "q3");
        shadowOf(cm).setActiveNetworkInfo(network);
        List<String> expected = new ArrayList<>(Arrays.asList("q3", "q21", "q5"));
        // Expected list: q3, q21, q5, then q20 down to q2 without q5 and q3, which is 3 + 17 = 20
        // entries.
        for (int i = 20; i >= 2; i--) if (i != 5 && i != 3) expected.add("q" + i);
        JSONArray history = AppUtils.getSearchHistory(home, true);
        List<String> got = new ArrayList<>();
        for (int i = 0; i < history.length(); i++) got.add(history.getJSONObject(i).getString(StringKeys.keys[62]));
        assertEquals(expected, got);
    }
}
