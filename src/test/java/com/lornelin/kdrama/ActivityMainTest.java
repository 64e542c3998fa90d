/*
 * Drives ActivityMain, the splash screen, against the stub server from TestSupport. It checks
 * which backend requests go out, what gets cached, which dialog shows, and whether ActivityHome
 * opens while the splash finishes. setUp records the request count so that newRequests reports
 * only each test's own traffic. Waits go through TestSupport.idleUntil with a 10 s limit. Dialogs
 * are told apart by identity, because ShadowAlertDialog's latest dialog can be one left from an
 * earlier start.
 */
package com.lornelin.kdrama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lornelin.kdrama.utilities.AppUtils;
import com.lornelin.kdrama.utilities.StringKeys;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import stubserver.StubServer;

/** The splash screen's jobs, each started from ActivityMain against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    private Context app;
    private StubServer server;
    /**
     * seen is the index in server.requests() up to which requests have already been reported.
     */
    private int seen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.server();
        seen = server.requests().size();
    }

    @Test
    public void readsSettingsAndDetailsThenOpensHomeAndReusesCachedPayloads() throws Exception {
        // First start: settings and details each cost a version request and then a payload
        // request, in that order.
        assertHomeOpened(start());
        String version = path(7), payload = path(8);
        assertEquals(Arrays.asList(version + " settings", payload + " settings", version + " details", payload + " details"),
                newRequests());
        // Some entry is cached under the settings URL itself, and the payload text is cached under
        // the string form of that URL's hashCode.
        String settings = base() + StringKeys.keys[10];
        assertFalse(AppUtils.readCache(app, settings).isEmpty());
        assertEquals(TestSupport.data().getJSONObject("payloads").get("settings").toString(),
                AppUtils.readCache(app, String.valueOf(settings.hashCode())));

        // Second start: the cached payloads are reused, so only the two version requests go out.
        assertHomeOpened(start());
        assertEquals(Arrays.asList(version + " settings", version + " details"), newRequests());
    }

    @Test
    public void networkDownShowsNoInternetDialogWhoseTryAgainStartsOver() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the no-internet dialog must show and no backend request may be
        // sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<ActivityMain> main = start();
        AlertDialog dialog = awaitDialog(null, app.getString(R.string.no_internet_msg));
        assertEquals(Arrays.asList(), newRequests());

        // The network is restored before Try again so that the restart can reach the stub and open
        // home.
        shadowOf(cm).setActiveNetworkInfo(network);
        click(dialog, AlertDialog.BUTTON_POSITIVE, R.string.try_again);
        assertHomeOpened(main);
    }

    @Test
    public void maintenanceShowsMaintenanceDialog() throws Exception {
        // A settings payload with maintenance "1" stops after the settings requests: no details
        // requests go out and no activity is started.
        setSettings("maintenance", "1");
        ActivityMain main = start().get();
        awaitDialog(null, app.getString(R.string.maintenance_msg));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(Arrays.asList(path(7) + " settings", path(8) + " settings"), newRequests());
    }

    @Test
    public void newerVersionShowsUpdateDialogWhoseNotNowOpensHomeUnlessForced() throws Exception {
        // A settings version_code of 2 brings up the update dialog, whose message carries the
        // payload's version_name.
        setSettings("version_code", 2);
        ActivityController<ActivityMain> notForced = start();
        String message = String.format(app.getString(R.string.update_msg), TestSupport.data()
                .getJSONObject("payloads").getJSONObject("settings").getString("version_name"));
        AlertDialog dialog = awaitDialog(null, message);
        click(dialog, AlertDialog.BUTTON_NEGATIVE, R.string.not_now);
        assertHomeOpened(notForced);

        // With force_update "1" the negative button reads Close and finishes the splash without
        // opening home. awaitDialog gets the first dialog so that it waits for the new one.
        setSettings("force_update", "1");
        ActivityMain main = start().get();
        click(awaitDialog(dialog, message), AlertDialog.BUTTON_NEGATIVE, R.string.close);
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void emptyPayloadWithNothingCachedShowsErrorDialog() throws Exception {
        JSONObject data = TestSupport.data();
        data.getJSONObject("payloads").put("settings", "");
        TestSupport.writeData(data);
        ActivityMain main = start().get();
        AlertDialog dialog = awaitDialog(null, app.getString(R.string.error_msg));
        click(dialog, AlertDialog.BUTTON_NEGATIVE, R.string.close);
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());

        // A second start with the same empty payload shows the error dialog again, and Try again
        // opens home once the stub data is put back.
        errorDialogWhoseTryAgainOpensHome(dialog);
    }

    @Test
    public void failedVersionAnswerWithNothingCachedShowsErrorDialogWhoseTryAgainStartsOver() throws Exception {
        AlertDialog dialog = null;
        for (String payload : new String[] {"settings", "details"}) {
            // Cached files are deleted each round so that the previous round's successful start
            // cannot cover the missing payload.
            for (File file : app.getFilesDir().listFiles()) file.delete();
            JSONObject data = TestSupport.data();
            data.getJSONObject("payloads").remove(payload); // its version request answers "-1"
            TestSupport.writeData(data);
            dialog = errorDialogWhoseTryAgainOpensHome(dialog);
        }
    }

    @Test
    public void registersDeviceTokenCachedByEarlierStart() throws Exception {
        // A random token shows that the value sent to the stub came from this cache entry.
        final String uuid = UUID.randomUUID().toString();
        AppUtils.writeCache(app, "token", uuid);
        assertHomeOpened(start());
        // Registration is expected to overwrite the cached token with "1". Only the last token the
        // stub received is compared.
        assertTrue(TestSupport.idleUntil(() -> "1".equals(AppUtils.readCache(app, "token")), 10000));
        assertEquals(Arrays.asList(uuid), server.tokens().subList(server.tokens().size() - 1, server.tokens().size()));
    }

    /** Starts ActivityMain, waits for its error dialog, puts the data back and taps Try again: home opens. */
    private AlertDialog errorDialogWhoseTryAgainOpensHome(AlertDialog previous) throws Exception {
        ActivityController<ActivityMain> main = start();
        AlertDialog dialog = awaitDialog(previous, app.getString(R.string.error_msg));
        TestSupport.server(); // the payload back
        click(dialog, AlertDialog.BUTTON_POSITIVE, R.string.try_again);
        assertHomeOpened(main);
        return dialog;
    }

    private ActivityController<ActivityMain> start() {
        // setup() moves the activity through create, start and resume.
        return Robolectric.buildActivity(ActivityMain.class).setup();
    }

    private static String base() {
        // The backend base is built from three StringKeys entries. Paths are compared without the
        // host.
        return StringKeys.keys[0] + StringKeys.keys[1] + StringKeys.keys[3];
    }

    private static String path(int key) {
        // Builds the request-line prefix. The assertions add a space and the payload name to it.
        return "POST " + URI.create(base() + StringKeys.keys[key]).getPath();
    }

    /** The backend's version and payload requests since the last call. */
    private List<String> newRequests() {
        List<String> all = server.requests();
        List<String> list = new ArrayList<>();
        // Only lines ending in " settings" or " details" are kept, and other requests are left
        // out.
        for (String request : all.subList(seen, all.size())) {
            if (request.endsWith(" settings") || request.endsWith(" details")) {
                list.add(request);
            }
        }
        // Moving seen forward makes each call report only the requests made since the last call.
        seen = all.size();
        return list;
    }

    private static void setSettings(String field, Object value) throws Exception {
        JSONObject data = TestSupport.data();
        data.getJSONObject("payloads").getJSONObject("settings").put(field, value);
        TestSupport.writeData(data);
    }

    /** Idles until ActivityMain (recreated or not) opens ActivityHome and finishes. */
    private void assertHomeOpened(ActivityController<ActivityMain> controller) throws Exception {
        ActivityMain main = controller.get();
        // peek leaves the intent in place so that the get below can read it.
        assertTrue(TestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityHome.class.getName(), intent.getComponent().getClassName());
        // The activity is read through the controller again, as the comment above allows a
        // recreated one.
        assertTrue(controller.get().isFinishing());
    }

    /** Waits for a dialog other than previous to show, and checks its message. */
    private static AlertDialog awaitDialog(AlertDialog previous, String message) throws Exception {
        // Comparing with previous by identity skips a dialog from an earlier start that is still
        // the latest.
        assertTrue(TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private void click(AlertDialog dialog, int button, int label) {
        assertEquals(app.getString(label), dialog.getButton(button).getText().toString());
        dialog.getButton(button).performClick();
        // Idling the main looper lets work posted by the click run before the caller's next check.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
