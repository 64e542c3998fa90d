/*
 * Exercises the app's Volley helpers against the stub server: MyNetworkRequest.makeStringRequest
 * with its date-keyed file cache and cancelRequest, and MyImageLoader.setImage with its
 * placeholder, error image and progress bar. Requests are counted in the server's log from an
 * index taken at the start, since that log is shared across the run. The tests wait with
 * TestSupport.idleUntil because replies come back through the main looper.
 */
package com.lornelin.kdrama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.my.MyFunctionVolley;
import com.android.volley.my.MyImageLoader;
import com.android.volley.my.MyNetworkRequest;
import com.lornelin.kdrama.utilities.StringKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VolleyHelpersTest {

    private static String versionUrl() {
        return StringKeys.keys[0] + StringKeys.keys[1] + StringKeys.keys[3] + StringKeys.keys[7];
    }

    private static Map<String, String> settingsForm() {
        return Collections.singletonMap(StringKeys.keys[9], StringKeys.keys[10]);
    }

    /** Posts the form to the version URL with the given date, auto_cached; returns the reply holder. */
    private static AtomicReference<String> post(Context context, String date) {
        // Stays null until one of the two callbacks runs; an error is stored with an "error: "
        // prefix so the tests can tell it from a reply.
        final AtomicReference<String> reply = new AtomicReference<>();
        MyNetworkRequest.getInstance().makeStringRequest(context, versionUrl(), date, settingsForm(),
                reply::set, error -> reply.set("error: " + error), true);
        return reply;
    }

    @Test
    public void cachedReplyAnswersSameDateAndNewDateClearsOldFile() throws Exception {
        StubServer server = TestSupport.server();
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        int sent = server.requests().size();
        AtomicReference<String> first = post(context, "d1");
        assertTrue(TestSupport.idleUntil(() -> first.get() != null, 5000));
        assertFalse(first.get().startsWith("error"));
        assertEquals(sent + 1, server.requests().size());
        // The server logs the form's name value at the end of the line, so this shows the form
        // went out with a POST.
        assertTrue(server.requests().get(sent).startsWith("POST ") && server.requests().get(sent).endsWith(" " + StringKeys.keys[10]));
        // The cached reply is a file in filesDir named by getCacheKey(url, date).
        File d1 = new File(context.getFilesDir(), MyFunctionVolley.getInstance().getCacheKey(versionUrl(), "d1"));
        assertTrue(d1.exists());

        AtomicReference<String> again = post(context, "d1");
        // Compared with no idling in between: a date already cached is answered from the file at
        // once, and the server count below stays the same.
        assertEquals(first.get(), again.get());
        assertEquals(sent + 1, server.requests().size());

        AtomicReference<String> newer = post(context, "d2");
        assertTrue(TestSupport.idleUntil(() -> newer.get() != null, 5000));
        assertEquals(sent + 2, server.requests().size());
        // Fetching for d2 deletes the d1 file and writes one for d2.
        assertFalse(d1.exists());
        assertTrue(new File(context.getFilesDir(), MyFunctionVolley.getInstance().getCacheKey(versionUrl(), "d2")).exists());
    }

    @Test
    public void cancelledRequestIsNeverHeard() throws Exception {
        TestSupport.server();
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<String> cancelled = post(context, null);
        // Cancelled right after queuing, before the looper has run, so no reply can have been
        // delivered yet.
        MyNetworkRequest.getInstance().cancelRequest(context, versionUrl());
        AtomicReference<String> later = post(context, null);
        assertTrue(TestSupport.idleUntil(() -> later.get() != null, 5000));
        // Idles another 300 ms so that a late reply to the cancelled request would have had time
        // to land in cancelled.
        TestSupport.idleUntil(() -> false, 300);
        assertEquals(null, cancelled.get());
    }

    @Test
    public void imageLoaderShowsImageOrErrorAndHidesBar() throws Exception {
        TestSupport.server();
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView ok = new ImageView(context);
        ProgressBar okBar = new ProgressBar(context);
        MyImageLoader.getInstance().setImage(ok, StringKeys.keys[32] + "vh01" + StringKeys.keys[33], null, 0, 0, -1,
                R.drawable.ic_small_notification, R.drawable.ic_action_close, okBar);
        // The placeholder resource is set at once, and the bar is shown while the download runs.
        assertEquals(R.drawable.ic_small_notification, shadowOf(ok.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, okBar.getVisibility());

        ImageView bad = new ImageView(context);
        ProgressBar badBar = new ProgressBar(context);
        // "missing" is not among the images the stub serves, so this request gets a 404 and must
        // end with the error resource.
        MyImageLoader.getInstance().setImage(bad, StringKeys.keys[32] + "missing" + StringKeys.keys[33], null, 0, 0, -1,
                R.drawable.ic_small_notification, R.drawable.ic_action_close, badBar);

        // ImageLoader hands replies over 100 ms late; the paused clock must be moved on
        assertTrue(TestSupport.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return okBar.getVisibility() == View.GONE && badBar.getVisibility() == View.GONE;
        }, 5000));
        BitmapDrawable shown = (BitmapDrawable) ok.getDrawable();
        assertNotNull(shown.getBitmap());
        // 64 is the width of every PNG the stub server draws, so this is the downloaded picture at
        // its own size.
        assertEquals(64, shown.getBitmap().getWidth());
        assertEquals(R.drawable.ic_action_close, shadowOf(bad.getDrawable()).getCreatedFromResId());
    }
}
