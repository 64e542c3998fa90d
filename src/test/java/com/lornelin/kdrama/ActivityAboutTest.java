/*
 * Robolectric test that opens ActivityAbout and checks its version line and title against string
 * resources.
 */
package com.lornelin.kdrama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityAboutTest {

    @Test
    public void showsVersionNameOfManifest() {
        // The application object must be an AppController.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppController);
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        TextView version = about.findViewById(R.id.tv_version);
        // Expects the version name "1.0" formatted into R.string.version.
        assertEquals(about.getString(R.string.version, "1.0"), version.getText().toString());
        assertEquals(about.getString(R.string.about), ((TextView) about.findViewById(R.id.tv_title)).getText().toString());
    }
}
