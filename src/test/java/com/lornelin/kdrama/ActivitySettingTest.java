/*
 * Robolectric tests of ActivitySetting. The notification switch and its row both toggle
 * StringKeys.enabled and save it encrypted under the cache key "setting", and a fresh application
 * onCreate reads it back. The about, feedback and more rows must start the expected intents, and
 * back and up must finish with a fade.
 */
package com.lornelin.kdrama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import com.lornelin.kdrama.utilities.AppUtils;
import com.lornelin.kdrama.utilities.StringKeys;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingTest {

    @Before
    public void setUp() {
        // StringKeys.enabled is static, so each test sets it to true first; a value left by
        // another test would change where the switch starts.
        StringKeys.enabled = true;
    }

    private static ActivitySetting open() {
        return Robolectric.buildActivity(ActivitySetting.class).setup().get();
    }

    private static boolean savedEnabled(ActivitySetting s) throws Exception {
        // readCache gives back the saved JSON as plain text, and the flag sits under
        // StringKeys.keys[66].
        return new JSONObject(AppUtils.readCache(s, "setting")).getBoolean(StringKeys.keys[66]);
    }

    @Test
    public void switchAndRowSaveEncryptedSettingThatNextStartLoads() throws Exception {
        ActivitySetting s = open();
        assertEquals(s.getString(R.string.kdrama_for_android, "1.0"),
                ((TextView) s.findViewById(R.id.tv_version)).getText().toString());
        Switch sw = s.findViewById(R.id.switch_notification);
        assertTrue(sw.isChecked());

        // The switch click turns the setting off, and each row click flips it again, so both paths
        // are shown to save.
        sw.performClick();
        assertFalse(StringKeys.enabled);
        assertFalse(savedEnabled(s));
        s.findViewById(R.id.linear_notification).performClick();
        assertTrue(sw.isChecked());
        assertTrue(StringKeys.enabled);
        assertTrue(savedEnabled(s));
        s.findViewById(R.id.linear_notification).performClick();
        assertFalse(savedEnabled(s));
        // the file holds cipher text, not the setting itself
        for (File f : s.getFilesDir().listFiles()) {
            assertFalse(new String(Files.readAllBytes(f.toPath()), "UTF-8").contains(StringKeys.keys[66]));
        }

        // a new start reads the saved value, and the screen shows it
        StringKeys.enabled = true;
        RuntimeEnvironment.getApplication().onCreate();
        assertFalse(StringKeys.enabled);
        assertFalse(((Switch) open().findViewById(R.id.switch_notification)).isChecked());
    }

    @Test
    public void rowsStartAboutMailAndStore() {
        ActivitySetting s = open();
        s.findViewById(R.id.linear_about).performClick();
        assertEquals(ActivityAbout.class.getName(),
                shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        // Feedback goes through a chooser that wraps an ACTION_SENDTO mailto intent, with the
        // address and subject taken from resources.
        s.findViewById(R.id.linear_feedback).performClick();
        Intent chooser = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(s.getString(R.string.email), mail.getData().getSchemeSpecificPart());
        assertEquals(s.getString(R.string.mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        s.findViewById(R.id.linear_more).performClick();
        Intent store = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the scheme of the store link is checked.
        assertEquals("https", store.getData().getScheme());
    }

    @Test
    public void backAndUpCloseWithFade() {
        ActivitySetting back = open();
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertFade(shadowOf(back));

        ActivitySetting up = open();
        // android.R.id.home is the up button, and true means the activity handled it.
        assertTrue(up.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(up.isFinishing());
        assertFade(shadowOf(up));
    }

    private static void assertFade(ShadowActivity shadow) {
        // Both exits must use the platform fade animations.
        assertEquals(android.R.anim.fade_in, shadow.getPendingTransitionEnterAnimationResourceId());
        assertEquals(android.R.anim.fade_out, shadow.getPendingTransitionExitAnimationResourceId());
    }
}
