package com.lornelin.kdrama;

import android.view.View;

import com.lornelin.kdrama.utilities.AppUtils;

final class SearchClearClickListener implements View.OnClickListener {
    final ActivityHome activity;

    SearchClearClickListener(ActivityHome homeactivity) {
        activity = homeactivity;
    }

    @Override
    public final void onClick(final View view) {
        // Like the search submit button, but clears searchInput instead of searching. Does nothing
        // unless the search bar is visible.
        if (activity.searchBar != null && activity.searchBar.getVisibility() == View.VISIBLE) {
            activity.searchBar.bringToFront();
            activity.hideView(activity.searchBar);
            activity.searchMode = false;
            activity.searchInput.setText("");
            AppUtils.toggleKeyboard(activity);
        }
    }

}
