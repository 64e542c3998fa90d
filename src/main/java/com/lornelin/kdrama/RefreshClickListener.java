/*
 * Click handler that stops the refresh, shows the panel with true and starts a new refresh, in
 * that order.
 */
package com.lornelin.kdrama;

import android.view.View;

final class RefreshClickListener implements View.OnClickListener {
    final ActivityHome activity;

    RefreshClickListener(ActivityHome homeactivity) {
        activity = homeactivity;
    }

    @Override
    public final void onClick(View view) {
        activity.stopRefreshing();
        activity.showPanel(true);
        activity.refresh();
    }
}
