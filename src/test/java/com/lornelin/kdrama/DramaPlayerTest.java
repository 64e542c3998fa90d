/*
 * Exercises ActivityDramaPlayer with Robolectric against the stub server. It covers loading an
 * episode into the WebView, the episode-button grid, error retry, sharing, full screen, and the
 * related-video list when no drama is given. Each test first calls TestSupport.server() and
 * HomeTabsTest.startApp(), so ActivityMain has cached its details before a player opens. It then
 * opens the player through open(), which supplies the map extra. Other tests in the package can
 * reach open, details, relatedPages, kind, id and tap because they are package-visible statics.
 */
package com.lornelin.kdrama;

import static com.lornelin.kdrama.HomeTabsTest.item;
import static com.lornelin.kdrama.utilities.StringKeys.keys;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import com.lornelin.kdrama.utilities.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.*;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DramaPlayerTest {

    /** Opens a player with the extras the app passes (the drama only from a drama's list). */
    static <T extends Activity> ActivityController<T> open(Class<T> screen, JSONObject drama, String id, String title) {
        HashMap<String, String> extras = new HashMap<>();
        // With a null drama no keys[38] entry is put, which gives a player without episode
        // buttons, as the third test uses.
        if (drama != null) extras.put(keys[38], drama.toString());
        extras.put(keys[54], id);
        extras.put(keys[20], title);
        // All values travel in the single "map" extra; setup() takes the activity through create,
        // start and resume before the controller is returned.
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("map", extras)).setup();
    }

    /** Makes vh04 a video of the clips' kind, so that the first related page holds both kinds. */
    static JSONObject videosOfBothKinds() throws Exception {
        JSONObject data = TestSupport.data(), videos = data.getJSONObject("videos");
        // Copying c01's kind onto vh04 makes the first related page hold videos of both kinds, and
        // kind() loops until it finds each of them.
        videos.getJSONObject("vh04").put("kind", videos.getJSONObject("c01").get("kind"));
        TestSupport.writeData(data);
        return videos;
    }

    /** Title, views, date, likes and dislikes as the screen shows them. */
    static List<String> details(Activity player) {
        List<String> texts = new java.util.ArrayList<>();
        // The id order fixes the list order: index 0 is the title and index 3 the likes, which the
        // tests index into.
        for (int id : new int[] {R.id.tv_title, R.id.tv_view, R.id.tv_publish_date, R.id.tv_like, R.id.tv_dislike}) {
            texts.add(((TextView) player.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static String page(String id) {
        // The expected page is built from the same key parts for any id, so comparing it with the
        // WebView's loaded data checks which video id was embedded.
        return keys[43] + keys[42] + id + keys[44];
    }

    private static TextView button(LinearLayout rows, int row, int slot) {
        // Each child of the parent layout is one row of episode buttons; slot counts from zero
        // within that row.
        return (TextView) ((ViewGroup) rows.getChildAt(row)).getChildAt(slot);
    }

    @Test
    public void playsAnEpisodeWithDetailsAndEpisodeButtons() throws Exception {
        TestSupport.server();
        HomeTabsTest.startApp();
        JSONObject drama = TestSupport.data().getJSONObject("payloads").getJSONArray("onair").getJSONObject(0);
        ActivityController<ActivityDramaPlayer> controller = open(ActivityDramaPlayer.class, drama, "vh02", "Moonlight Harbor Episode 2");
        ActivityDramaPlayer player = controller.get();
        WebView web = player.findViewById(R.id.web_view);
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals(page("vh02"), shadowWeb.getLastLoadDataWithBaseURL().data);
        assertEquals(keys[41], shadowWeb.getLastLoadDataWithBaseURL().baseUrl);
        WebViewClient client = shadowWeb.getWebViewClient();
        // A link to another video id is swallowed: the client returns true and the WebView loads
        // no URL.
        assertTrue(client.shouldOverrideUrlLoading(web, keys[40] + "vh03"));
        assertNull(shadowWeb.getLastLoadedUrl());
        // The same prefix with the playing id vh02 is passed on to loadUrl.
        client.shouldOverrideUrlLoading(web, keys[40] + "vh02");
        assertEquals(keys[40] + "vh02", shadowWeb.getLastLoadedUrl());

        // A page start shows the progress dialog and the finish hides it; a second start shows it
        // again, and the back key then dismisses it.
        client.onPageStarted(web, keys[41], null);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        client.onPageFinished(web, keys[41]);
        assertFalse(progress.isShowing());
        client.onPageStarted(web, keys[41], null);
        progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(progress.isShowing());

        // Likes (index 3) fill in from the details request, so the test waits on them before
        // reading all five texts.
        HomeTabsTest.await(() -> details(player).get(3).length() > 0);
        // The view count carries grouping commas with the views string resource appended.
        assertEquals(Arrays.asList("Moonlight Harbor Episode 2", "984,120" + player.getString(R.string.views), "2019-03-09", "19K", "250"),
                details(player));

        // Six episodes: a full row, then episode 6 and the placeholder; the playing one is marked.
        LinearLayout rows = player.findViewById(R.id.parent);
        // The cases in the next test show five slots per row, so six episodes take two rows.
        assertEquals(2, rows.getChildCount());
        TextView second = button(rows, 0, 1), sixth = button(rows, 1, 0), slot = button(rows, 1, 1);
        // The button of the playing episode, here episode 2, is disabled.
        assertFalse(second.isEnabled());
        assertEquals("6", sixth.getText().toString());
        assertEquals(keys[56], slot.getText().toString());
        assertFalse(slot.isEnabled());
        assertEquals(View.INVISIBLE, button(rows, 1, 2).getVisibility());
        // Tapping episode 6 moves the disabled mark to it, re-enables episode 2, and loads vh06.
        sixth.performClick();
        assertTrue(second.isEnabled());
        assertFalse(sixth.isEnabled());
        assertEquals(page("vh06"), shadowWeb.getLastLoadDataWithBaseURL().data);
        HomeTabsTest.await(() -> details(player).get(0).equals("Moonlight Harbor Episode 6"));

        // The page reports an error; Retry loads the episode again.
        ((ActivityDramaPlayer.JavaScriptBridge) shadowWeb.getJavascriptInterface("Android")).showError("1");
        assertEquals(View.VISIBLE, player.findViewById(R.id.linear_error).getVisibility());
        Object load = shadowWeb.getLastLoadDataWithBaseURL();
        player.findViewById(R.id.btn_retry).performClick();
        // assertNotSame shows that Retry issued a fresh load, not just left the previous one in
        // place.
        assertNotSame(load, shadowWeb.getLastLoadDataWithBaseURL());
        assertEquals(page("vh06"), shadowWeb.getLastLoadDataWithBaseURL().data);

        player.findViewById(R.id.iv_share).performClick();
        // The share tap starts a chooser; the intent it wraps carries keys[57] followed by the
        // playing video id.
        Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(keys[57] + "vh06", share.getStringExtra(Intent.EXTRA_TEXT));

        // Full screen turns to landscape; Back there returns to portrait.
        View frame = player.findViewById(R.id.linear_web_view);
        // Kept so the test can check that returning to portrait restores the frame's original
        // height.
        int height = frame.getLayoutParams().height;
        player.findViewById(R.id.iv_full_screen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
        // The orientation request alone does not change the configuration here, so the test
        // switches the qualifiers and calls configurationChange itself.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, frame.getLayoutParams().height);
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // In landscape, Back only requests portrait and leaves the activity running.
        player.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        assertFalse(player.isFinishing());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(height, frame.getLayoutParams().height);
    }

    @Test
    public void thePlaceholderSlotFollowsTheDramaType() throws Exception {
        TestSupport.server();
        HomeTabsTest.startApp();
        JSONObject payloads = TestSupport.data().getJSONObject("payloads");
        JSONObject six = payloads.getJSONArray("onair").getJSONObject(0), three = payloads.getJSONArray("onair").getJSONObject(1);
        JSONObject five = payloads.getJSONArray("completed").getJSONObject(0);
        // drama, whether its type hides empty slots, rows, and the row and slot after the last episode
        Object[][] cases = {{six, true, 2, 1, 1}, {five, true, 1, -1, 0}, {five, false, 2, 1, 0}, {three, false, 1, 0, 3}, {three, true, 1, 0, 4}};
        for (Object[] c : cases) {
            // The drama is copied through its JSON text, so the shared payload object is left
            // unchanged. The type under keys[53] is either exactly keys[55], the hiding type, or
            // keys[55] with a "-" appended, which differs from it.
            JSONObject drama = new JSONObject(c[0].toString()).put(keys[53], keys[55] + ((Boolean) c[1] ? "" : "-"));
            LinearLayout rows = open(ActivityDramaPlayer.class, drama, "", "").get().findViewById(R.id.parent);
            assertEquals(c[2], rows.getChildCount());
            // Five episodes of the hiding type fill one row exactly, so no slot follows the last
            // episode.
            if ((Integer) c[3] < 0) continue;
            TextView slot = button(rows, (Integer) c[3], (Integer) c[4]);
            // Hiding types leave that slot blank and invisible; other types show keys[56] in a
            // visible, disabled slot. For example, three episodes with a non-hiding type put the
            // placeholder at row 0, slot 3.
            assertEquals((Boolean) c[1] ? "" : keys[56], slot.getText().toString());
            assertEquals((Boolean) c[1] ? View.INVISIBLE : View.VISIBLE, slot.getVisibility());
            assertFalse(!(Boolean) c[1] && slot.isEnabled());
        }
    }

    @Test
    public void withoutEpisodesRelatedVideosPageAndOpenByKind() throws Exception {
        StubServer server = TestSupport.server();
        int from = server.requests().size();
        videosOfBothKinds();
        HomeTabsTest.startApp();
        ActivityDramaPlayer player = open(ActivityDramaPlayer.class, null, "c01", "Moonlight Harbor Official Trailer").get();
        // Without a drama, the episode area is gone and only the related list remains.
        assertEquals(View.GONE, player.findViewById(R.id.scroll_view).getVisibility());
        RecyclerView related = relatedPages(player, server, from, "c01");

        // A related video of the drama kind plays in place; another kind opens ActivityPlayer.
        int drama = kind(player.episodes, true);
        String id = id(player.episodes, drama);
        // A drama-kind video loads in place and starts a related request for its own id, which
        // refills the list to one page of 20.
        tap(related, drama);
        assertEquals(page(id), shadowOf((WebView) player.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data);
        HomeTabsTest.await(() -> HomeTabsTest.pageTokens(server, from, id).size() == 1
                && related.getAdapter().getItemCount() == 20);
        int other = kind(player.episodes, false);
        // Any other kind starts ActivityPlayer with that id under keys[54] and finishes this
        // player.
        tap(related, other);
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(ActivityPlayer.class.getName(), next.getComponent().getClassName());
        assertEquals(id(player.episodes, other), AppUtils.getMapExtra(next).get(keys[54]));
        assertTrue(player.isFinishing());
    }

    /** The related list of a player screen: its first page, then a footer row and the next page on scrolling. */
    static RecyclerView relatedPages(android.app.Activity player, StubServer server, int from, String id) throws Exception {
        RecyclerView related = player.findViewById(R.id.recycler);
        HomeTabsTest.await(() -> related.getAdapter().getItemCount() == 20 && related.getChildCount() > 0);
        // A failed page drops its footer, and the next scroll asks again.
        JSONObject data = TestSupport.data(), details = data.getJSONObject("payloads").getJSONObject("details");
        String key = details.getString("api_key");
        // Replacing the stub's api_key makes the next related page request be refused.
        details.put("api_key", "revoked");
        TestSupport.writeData(data);
        related.scrollBy(0, 100000);
        // Type 3 is the footer row at position 20 while the next page loads.
        assertEquals(3, related.getAdapter().getItemViewType(20));
        HomeTabsTest.await(() -> related.getAdapter().getItemCount() == 20);
        details.put("api_key", key);
        TestSupport.writeData(data);
        related.scrollBy(0, -300);
        related.scrollBy(0, 100000);
        assertEquals(3, related.getAdapter().getItemViewType(20));
        // With the key restored, the retried page adds 20 more rows, making 40.
        HomeTabsTest.await(() -> related.getAdapter().getItemCount() == 40);
        // (Volley asks once more after the refused key.)
        assertEquals(Arrays.asList("", "P20"), new ArrayList<>(new LinkedHashSet<>(HomeTabsTest.pageTokens(server, from, id))));
        return related;
    }

    /** The position of the first video whose kind is (or is not) the drama kind. */
    static int kind(JSONArray videos, boolean drama) throws Exception {
        // The loop has no bound: if no video matches, getJSONObject throws once i passes the
        // array's end.
        for (int i = 0; ; i++) {
            if (videos.getJSONObject(i).getJSONObject(keys[29]).getString(keys[63]).equals(keys[30]) == drama) return i;
        }
    }

    static String id(JSONArray videos, int position) throws Exception {
        // The id is read from the keys[36] field of the video's keys[54] object.
        return videos.getJSONObject(position).getJSONObject(keys[54]).getString(keys[36]);
    }

    static void tap(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        // scrollToPosition only requests the scroll, so the main looper idles for up to one second
        // until that row is bound and can be clicked.
        assertTrue(TestSupport.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 1000));
        item(list, position).performClick();
    }
}
