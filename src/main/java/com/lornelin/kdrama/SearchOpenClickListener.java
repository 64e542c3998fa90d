/*
 * Click handler that submits the search. It acts only while the search bar is visible. It hides
 * the bar, leaves search mode, runs search with the typed text and calls AppUtils.toggleKeyboard.
 */
package com.lornelin.kdrama;

import android.view.View;

import com.lornelin.kdrama.utilities.AppUtils;

final class SearchOpenClickListener implements View.OnClickListener {
    final ActivityHome activity;

    SearchOpenClickListener(ActivityHome homeactivity) {
        activity = homeactivity;
    }

    @Override
    public final void onClick(final View view) {
        if (activity.searchBar != null && activity.searchBar.getVisibility() == View.VISIBLE) {
            activity.searchBar.bringToFront();
            activity.hideView(activity.searchBar);
            activity.searchMode = false;
            // searchMode is cleared before the search runs, so the search sees the mode already
            // off.
            activity.search(activity.searchInput.getText().toString());
            AppUtils.toggleKeyboard(activity);
        }
    }

}
