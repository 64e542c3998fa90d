/*
 * Tests the home screen's three tabs and holds helpers shared by the other screen tests. The
 * helpers start the app through ActivityMain, wait on the main looper, find a tab's list, read
 * titles, pick a bound row, extract page tokens from logged requests, and fire a pull-to-refresh.
 * The on-air and completed tabs show payload lists and fall back to a cache when every request
 * fails. The special tab pages a playlist 20 at a time, and the last test covers the screens
 * without ads.
 */
package com.lornelin.kdrama;

import static com.lornelin.kdrama.utilities.StringKeys.keys;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.lornelin.kdrama.utilities.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.*;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

    /** Runs ActivityMain as the launcher does (it caches the details payload) and returns the intent it starts. */
    static Intent startApp() throws Exception {
        // ActivityMain starts the next screen only after its work finishes, so the intent is
        // polled from the application's shadow; any screen other than ActivityHome fails the
        // assertion.
        Robolectric.buildActivity(ActivityMain.class).setup();
        final Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(ActivityHome.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Idles the main looper until the condition holds, failing after ten seconds. */
    static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // idleUntil reports whether the condition came true within the limit, and a false result
        // fails the test.
        assertTrue(TestSupport.idleUntil(condition, 10000));
    }

    static ActivityHome startHome() throws Exception {
        return Robolectric.buildActivity(ActivityHome.class, startApp()).setup().get();
    }

    /** The list inside a tab, once its fragment has put it there. */
    static RecyclerView list(ActivityHome home, Class<? extends Fragment> tab) throws Exception {
        // The pager creates fragments, so the loop polls until a fragment of the requested class
        // has a view holding the recycler.
        final View[] found = new View[1];
        await(() -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (tab.isInstance(f) && f.getView() != null) found[0] = f.getView().findViewById(R.id.recycler);
            }
            return found[0] != null;
        });
        return (RecyclerView) found[0];
    }

    /** The titles the list shows now. */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_title);
            // Rows without tv_title are skipped.
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    static View item(RecyclerView list, int position) {
        // Only bound positions have a holder, so callers scroll and wait before calling this.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The page tokens of the requests so far that name this playlist or video, oldest first. */
    static List<String> pageTokens(StubServer server, int from, String id) {
        List<String> tokens = new ArrayList<>();
        // from indexes the server's request log and is taken before the screen under test starts.
        for (String request : server.requests().subList(from, server.requests().size())) {
            // The "=" and "&" around the id keep it from matching a longer id that contains it.
            if (request.contains("=" + id + "&") && request.contains("pageToken=")) {
                // Keeps the text after "pageToken=" up to the next '&', so a first page with an
                // empty token gives "".
                tokens.add(request.replaceAll(".*pageToken=([^&]*).*", "$1"));
            }
        }
        return tokens;
    }

    /** A pull on the list: the refresh listener the screen set on its SwipeRefreshLayout. */
    static void pull(RecyclerView list) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener, read here by
        // reflection; the list's direct parent must be that layout.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
    }

    @Test
    public void dramaTabsShowThePayloadAndKeepItCached() throws Exception {
        TestSupport.server();
        Intent intent = startApp();
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class, intent).setup().get();
        RecyclerView onAir = list(home, OnAirFragment.class);
        await(() -> titles(onAir).size() == 3
                && ((ImageView) item(onAir, 2).findViewById(R.id.iv_thumbnail)).getDrawable() != null);
        assertEquals(Arrays.asList("Moonlight Harbor", "Spring Letters", "City of Lanterns"), titles(onAir));

        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        RecyclerView completed = list(home, CompletedFragment.class);
        await(() -> titles(completed).size() == 3);
        assertEquals(Arrays.asList("The Quiet Orchard", "Winter Station", "Paper Cranes"), titles(completed));

        JSONObject data = TestSupport.data();
        // Dropping the first on-air drama and emptying completed changes what each pull below must
        // show.
        data.getJSONObject("payloads").getJSONArray("onair").remove(0);
        data.getJSONObject("payloads").put("completed", new JSONArray());
        TestSupport.writeData(data);
        pull(onAir);
        pull(completed);
        // tv_empty is reached from the list's grandparent, beside the refresh layout.
        View empty = ((View) completed.getParent().getParent()).findViewById(R.id.tv_empty);
        await(() -> titles(onAir).size() == 2 && empty.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Spring Letters", "City of Lanterns"), titles(onAir));

        // Backend down: every request fails, and a new home screen shows the cached list.
        TestSupport.writeData(new JSONObject());
        // The same intent builds a fresh home screen; its two titles can come only from the list
        // saved after the last successful load.
        ActivityHome offline = Robolectric.buildActivity(ActivityHome.class, intent).setup().get();
        RecyclerView cached = list(offline, OnAirFragment.class);
        await(() -> titles(cached).size() == 2);
        assertEquals(Arrays.asList("Spring Letters", "City of Lanterns"), titles(cached));
    }

    @Test
    public void specialTabPagesThePlaylistOfTheDetails() throws Exception {
        StubServer server = TestSupport.server();
        int from = server.requests().size();
        ActivityHome home = startHome();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
        RecyclerView special = list(home, SpecialFragment.class);
        await(() -> special.getAdapter().getItemCount() == 20 && special.getChildCount() > 0);
        assertEquals("Moonlight Harbor Official Trailer", titles(special).get(0));
        assertEquals("2019-02-20", ((TextView) item(special, 0).findViewById(R.id.tv_publish_date)).getText().toString());

        for (int count : new int[] {40, 43}) {
            special.scrollBy(0, 100000);
            RecyclerView.Adapter adapter = special.getAdapter();
            // Right after a scroll, the adapter holds the loaded items plus a footer: 21 with 20
            // loaded, 41 with 40. The second page brings 20 and the third only 3, making 43.
            assertEquals(count == 40 ? 21 : 41, adapter.getItemCount());
            assertEquals(2, adapter.getItemViewType(adapter.getItemCount() - 1));
            await(() -> adapter.getItemCount() == count);
        }
        // At 43 the last page is reached, so a further scroll sends no request and the count stays
        // put.
        special.scrollBy(0, 100000);
        TestSupport.idleUntil(() -> false, 300);
        assertEquals(43, special.getAdapter().getItemCount());
        assertEquals(Arrays.asList("", "P20", "P40"), pageTokens(server, from, "PLspecial"));

        pull(special);
        await(() -> special.getAdapter().getItemCount() == 20);
        // A pull starts over with the empty token and shows a first page of 20 again.
        assertEquals(Arrays.asList("", "P20", "P40", ""), pageTokens(server, from, "PLspecial"));

        // A first page without its list stops the spinner.
        TestSupport.rawReply("/v3/playlistItems", "{}");
        pull(special);
        // The fifth request is the reply without a list; the spinner must still stop.
        await(() -> pageTokens(server, from, "PLspecial").size() == 5 && !((SwipeRefreshLayout) special.getParent()).isRefreshing());
    }

    @Test
    public void aTabShownBeforeItIsAttachedLoadsItsListWhenShownAgain() throws Exception {
        TestSupport.server();
        android.support.v4.app.FragmentActivity activity = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
        CompletedFragment tab = new CompletedFragment();
        // The visible hint is set before the fragment is attached and again after it; the list
        // must appear after the second call.
        tab.setUserVisibleHint(true);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        tab.setUserVisibleHint(true);
        await(() -> tab.getView().findViewById(R.id.recycler) != null);
    }

    @Test
    public void withoutAdsTheBannersHideAndTapsOpenAtOnce() throws Exception {
        TestSupport.server();
        ActivityHome home = startHome();
        RecyclerView onAir = list(home, OnAirFragment.class);
        // The banner view is gone on both screens, and a tap starts the next screen immediately.
        await(() -> titles(onAir).size() == 3
                && home.findViewById(R.id.av).getVisibility() == View.GONE);
        item(onAir, 1).performClick();
        Intent drama = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityDramaList.class.getName(), drama.getComponent().getClassName());
        ActivityDramaList dramaList = Robolectric.buildActivity(ActivityDramaList.class, drama).setup().get();
        await(() -> dramaList.findViewById(R.id.av).getVisibility() == View.GONE);

        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
        RecyclerView special = list(home, SpecialFragment.class);
        await(() -> special.getChildCount() > 0);
        item(special, 0).performClick();
        // The first special row opens its player with c01 and its title in the map extra.
        HashMap<String, String> extras = AppUtils.getMapExtra(shadowOf(home).getNextStartedActivity());
        assertEquals("c01", extras.get(keys[54]));
        assertEquals("Moonlight Harbor Official Trailer", extras.get(keys[20]));
    }
}
