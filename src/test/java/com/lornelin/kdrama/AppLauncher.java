/*
 * Walks the chain of activities. Each started intent for this package is built and set up, its
 * screen is settled and printed, and intents aimed elsewhere are logged and skipped. Nothing is
 * asserted, and the output goes to stdout only.
 */
package com.lornelin.kdrama;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way the launcher does: the stub server, then the manifest's MAIN/LAUNCHER activity,
 * following every activity it starts, and prints each settled screen's texts. Runs only when named:
 * mvn -q -o -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        TestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        // The loop starts from the manifest's launch intent and ends when a settled screen starts
        // nothing further.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            String screen = settle(activity, app);
            System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
            System.out.print(screen);
            intent = shadowOf(app).getNextStartedActivity();
            // An intent with no component, such as a chooser, or one for another package is
            // printed and skipped.
            while (intent != null && (intent.getComponent() == null
                    || !intent.getComponent().getPackageName().equals(app.getPackageName()))) {
                System.out.println("   (started outside the app: " + intent + ")");
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
    }

    /** Idles the main looper until an activity is started or the screen stays the same for 2 s (at most 20 s). */
    private static String settle(Activity activity, Application app) throws Exception {
        String screen = "";
        long start = System.currentTimeMillis(), changed = start;
        // The loop stops at the first of three things: 2 s without a change, 20 s in all, or a
        // started activity. A splash that opens home after 1.5 s ends it then, not after a 2 s
        // quiet spell.
        while (System.currentTimeMillis() - changed < 2000 && System.currentTimeMillis() - start < 20000
                && shadowOf(app).peekNextStartedActivity() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = texts(activity.getWindow().getDecorView(), new StringBuilder()).toString();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                // The texts of a showing dialog are added after a marker, so a dialog change also
                // counts as a screen change.
                now += "   [dialog]\n" + texts(dialog.getWindow().getDecorView(), new StringBuilder());
            }
            if (!now.equals(screen)) {
                screen = now;
                changed = System.currentTimeMillis();
            }
            // The 20 ms pause between idles gives work on other threads time to progress.
            Thread.sleep(20);
        }
        return screen;
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with its children.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Empty texts are left out, and a visible group still visits each child.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("   ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
