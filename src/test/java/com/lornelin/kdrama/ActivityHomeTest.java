/*
 * Robolectric test of ActivityHome. The pager must have three tabs titled On Air, Completed and
 * Special, and the search toggle and clear buttons must swap the title and search bars, set
 * searchMode and empty the field.
 */
package com.lornelin.kdrama;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityHomeTest {

    @Test
    public void showsThreeTabsAndTogglesToSearchBar() {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        ViewPager pager = home.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("On Air", pager.getAdapter().getPageTitle(0).toString());
        assertEquals("Completed", pager.getAdapter().getPageTitle(1).toString());
        assertEquals("Special", pager.getAdapter().getPageTitle(2).toString());

        // performClick runs the listener at once. The visibility checks hold right away because
        // hideView sets visibility before its fades play.
        home.findViewById(R.id.btn_search_toggle).performClick();
        assertEquals(View.GONE, home.titleBar.getVisibility());
        assertEquals(View.VISIBLE, home.searchBar.getVisibility());
        assertEquals(true, home.searchMode);

        // Clearing the search bar swaps back: it empties the field and leaves search mode.
        home.searchInput.setText("harbor");
        home.findViewById(R.id.btn_search_clear).performClick();
        assertEquals(View.VISIBLE, home.titleBar.getVisibility());
        assertEquals(View.GONE, home.searchBar.getVisibility());
        assertEquals(false, home.searchMode);
        assertEquals("", home.searchInput.getText().toString());
    }
}
