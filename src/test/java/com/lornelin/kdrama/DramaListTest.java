/*
 * Drives one Robolectric path from the home screen's completed tab, through a drama's episode
 * list, to its player. The test taps the third completed drama and builds ActivityDramaList from
 * the intent that tap started. It then pages the playlist against the stub server, editing the
 * data file so that one page fails. Last, it taps the 21st episode and checks the extras handed to
 * the player.
 */
package com.lornelin.kdrama;

import static com.lornelin.kdrama.HomeTabsTest.item;
import static com.lornelin.kdrama.HomeTabsTest.titles;
import static com.lornelin.kdrama.utilities.StringKeys.keys;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lornelin.kdrama.utilities.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DramaListTest {

    @Test
    public void aTappedDramaListsItsPlaylistAndOpensThePlayer() throws Exception {
        StubServer server = TestSupport.server();
        // Requests logged before this point are skipped when page tokens are read, so the token
        // list covers only this screen's loads.
        int from = server.requests().size();
        ActivityHome home = HomeTabsTest.startHome();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        RecyclerView completed = HomeTabsTest.list(home, CompletedFragment.class);
        // Index 2 is "Paper Cranes", the last of three completed dramas, so all three rows must be
        // bound before the tap.
        HomeTabsTest.await(() -> titles(completed).size() == 3);
        item(completed, 2).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityDramaList screen = Robolectric.buildActivity(ActivityDramaList.class, intent).setup().get();
        assertEquals("Paper Cranes", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());

        RecyclerView list = screen.findViewById(R.id.recycler);
        // A first page holds 20 episodes; waiting for child views too makes sure rows are laid out
        // before titles are read.
        HomeTabsTest.await(() -> list.getAdapter().getItemCount() == 20 && list.getChildCount() > 0);
        assertEquals("Paper Cranes Episode 1", titles(list).get(0));
        // A failed page drops its footer, and the next scroll asks again.
        JSONObject data = TestSupport.data();
        // With PLcranes removed from the stub data, the next playlist page request fails.
        data.getJSONObject("playlists").remove("PLcranes");
        TestSupport.writeData(data);
        list.scrollBy(0, 100000);
        // Straight after the scroll, the adapter holds the 20 episodes plus one footer row, before
        // any reply arrives.
        assertEquals(21, list.getAdapter().getItemCount());
        HomeTabsTest.await(() -> list.getAdapter().getItemCount() == 20);
        // The retry below is asserted to succeed after this call, so the call must come before the
        // second scroll to the end.
        TestSupport.server();
        list.scrollBy(0, -300);
        list.scrollBy(0, 100000);
        assertEquals(21, list.getAdapter().getItemCount());
        // View type 2 is the footer at position 20; its replacement by type 1 shows that the
        // second page's first episode has arrived.
        assertEquals(2, list.getAdapter().getItemViewType(20));
        HomeTabsTest.await(() -> list.getAdapter().getItemViewType(20) == 1);
        // Expected tokens: "" for the first page, then "P20" for the failed page, and "P20" again
        // for its retry.
        assertEquals(Arrays.asList("", "P20", "P20"), HomeTabsTest.pageTokens(server, from, "PLcranes"));

        list.scrollToPosition(20);
        TestSupport.idleUntil(() -> list.findViewHolderForAdapterPosition(20) != null, 1000);
        item(list, 20).performClick();
        HashMap<String, String> extras = AppUtils.getMapExtra(shadowOf(screen).getNextStartedActivity());
        // Position 20 is the 21st episode, so its id is vp21; the drama JSON under keys[38] must
        // serialize the same as completed[2] in the stub data.
        assertEquals("vp21", extras.get(keys[54]));
        assertEquals("Paper Cranes Episode 21", extras.get(keys[20]));
        JSONObject drama = new JSONObject(extras.get(keys[38]));
        assertEquals(TestSupport.data().getJSONObject("payloads").getJSONArray("completed").getJSONObject(2).toString(), drama.toString());
    }
}
