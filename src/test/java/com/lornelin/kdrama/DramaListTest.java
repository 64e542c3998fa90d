package com.lornelin.kdrama;

import static com.lornelin.kdrama.HomeTabsTest.item;
import static com.lornelin.kdrama.HomeTabsTest.titles;
import static com.lornelin.kdrama.utilities.StringKeys.keys;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lornelin.kdrama.utilities.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.*;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class DramaListTest {

    @Test
    public void aTappedDramaListsItsPlaylistAndOpensThePlayer() throws Exception {
        StubServer server = TestSupport.server();
        int from = server.requests().size();
        ActivityHome home = HomeTabsTest.startHome();
        RecyclerView onAir = HomeTabsTest.list(home, OnAirFragment.class);
        HomeTabsTest.await(() -> titles(onAir).size() == 3);
        item(onAir, 0).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityDramaList screen = Robolectric.buildActivity(ActivityDramaList.class, intent).setup().get();
        assertEquals("Moonlight Harbor", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());

        RecyclerView list = screen.findViewById(R.id.recycler);
        HomeTabsTest.await(() -> list.getAdapter().getItemCount() == 5 && list.getChildCount() > 0);
        assertEquals("Moonlight Harbor Episode 1", titles(list).get(0));
        list.scrollBy(0, 100000);
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals(2, list.getAdapter().getItemViewType(5));
        HomeTabsTest.await(() -> list.getAdapter().getItemViewType(5) == 1);
        assertEquals(Arrays.asList("", "P5"), HomeTabsTest.pageTokens(server, from, "PLharbor"));

        list.scrollToPosition(5);
        TestSupport.idleUntil(() -> list.findViewHolderForAdapterPosition(5) != null, 1000);
        item(list, 5).performClick();
        HashMap<String, String> extras = AppUtils.getMapExtra(shadowOf(screen).getNextStartedActivity());
        assertEquals("vh06", extras.get(keys[54]));
        assertEquals("Moonlight Harbor Episode 6", extras.get(keys[20]));
        JSONObject drama = new JSONObject(extras.get(keys[38]));
        assertEquals(TestSupport.data().getJSONObject("payloads").getJSONArray("onair").getJSONObject(0).toString(), drama.toString());
    }
}
