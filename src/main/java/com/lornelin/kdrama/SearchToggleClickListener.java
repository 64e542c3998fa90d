package com.lornelin.kdrama;

import android.view.View;

import com.lornelin.kdrama.utilities.AppUtils;

final class SearchToggleClickListener implements View.OnClickListener {
    final ActivityHome activity;

    SearchToggleClickListener(ActivityHome homeactivity) {
        activity = homeactivity;
    }

    @Override
    public final void onClick(final View view) {
        // A showing title bar is hidden and search mode is entered; otherwise the panel is hidden.
        if (activity.titleBar != null && activity.titleBar.getVisibility() == View.VISIBLE) {
            // Lifts the bar above its siblings before hideView runs on it.
            activity.titleBar.bringToFront();
            activity.hideView(activity.titleBar);
            activity.searchMode = true;
            AppUtils.hideKeyboard(activity);
        } else {
            activity.showPanel(false);
        }
    }
}
