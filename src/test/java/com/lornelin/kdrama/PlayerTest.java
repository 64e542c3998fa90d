package com.lornelin.kdrama;

import static com.lornelin.kdrama.DramaPlayerTest.details;
import static com.lornelin.kdrama.DramaPlayerTest.id;
import static com.lornelin.kdrama.DramaPlayerTest.kind;
import static com.lornelin.kdrama.DramaPlayerTest.tap;
import static com.lornelin.kdrama.utilities.StringKeys.keys;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.lornelin.kdrama.utilities.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Test
    public void playsTheVideoListsRelatedOnesAndOpensThemByKind() throws Exception {
        StubServer server = TestSupport.server();
        int from = server.requests().size();
        JSONObject videos = DramaPlayerTest.videosOfBothKinds();
        HomeTabsTest.startApp();
        ActivityPlayer player = DramaPlayerTest.open(ActivityPlayer.class, null, "c01", "Moonlight Harbor Official Trailer").get();

        YouTubePlayerSupportFragment fragment = (YouTubePlayerSupportFragment) player.getSupportFragmentManager().findFragmentById(R.id.player);
        // The fragment must hold the api_key of the details payload, which is the same value the
        // stub's video API demands in the key parameter.
        assertEquals(TestSupport.data().getJSONObject("payloads").getJSONObject("details").getString("api_key"), fragment.developerKey);
        assertEquals("c01", ((TextView) fragment.getView()).getText().toString());
        // The details arrive asynchronously, so the test waits until the fourth field is filled
        // before comparing the whole row.
        HomeTabsTest.await(() -> details(player).get(3).length() > 0);
        assertEquals(Arrays.asList("Moonlight Harbor Official Trailer", "88,120" + player.getString(R.string.views), "2019-02-20", "2.3K", "20"),
                details(player));

        RecyclerView related = DramaPlayerTest.relatedPages(player, server, from, "c01");

        // A related video of the player's own kind loads into the same player.
        int own = kind(player.videos, false);
        String id = id(player.videos, own);
        tap(related, own);
        // The video is loaded in place: the same fragment now shows the new id.
        assertEquals(id, ((TextView) fragment.getView()).getText().toString());
        // The related list, reloaded for the new id, is ready once one page request for that id
        // has gone out, it holds 20 rows and the details show the new video's fourth field.
        HomeTabsTest.await(() -> HomeTabsTest.pageTokens(server, from, id).size() == 1
                && related.getAdapter().getItemCount() == 20 && details(player).get(3).equals("16K"));
        assertEquals(Arrays.asList(videos.getJSONObject(id).getString("title"), "790,442" + player.getString(R.string.views), "2019-03-23", "16K", "180"),
                details(player));

        player.findViewById(R.id.iv_share).performClick();
        // The share click starts a chooser, whose EXTRA_INTENT holds the actual share intent; that
        // intent's text is keys[57] followed by the video id.
        Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(keys[57] + id, share.getStringExtra(Intent.EXTRA_TEXT));

        // A first page without its list stops the spinner.
        TestSupport.rawReply("/v3/search", "{}");
        HomeTabsTest.pull(related);
        // A second page request for the id shows that the pull reached the server; the spinner
        // must stop even though the reply carried no list.
        HomeTabsTest.await(() -> HomeTabsTest.pageTokens(server, from, id).size() == 2
                && !((SwipeRefreshLayout) related.getParent()).isRefreshing());

        // A related video of the drama kind opens ActivityDramaPlayer instead.
        assertFalse(player.isFinishing());
        int drama = kind(player.videos, true);
        tap(related, drama);
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(ActivityDramaPlayer.class.getName(), next.getComponent().getClassName());
        // The drama screen receives the tapped id under keys[54] in the map extra, and the player
        // must be finishing right after the tap.
        assertEquals(id(player.videos, drama), AppUtils.getMapExtra(next).get(keys[54]));
        assertTrue(player.isFinishing());
    }
}
