/*
 * Click handler that hides the panel by passing false, then calls the home activity's reload.
 */
package com.lornelin.kdrama;

import android.view.View;

final class ReloadClickListener implements View.OnClickListener {
    final ActivityHome activity;

    ReloadClickListener(ActivityHome homeactivity) {
        activity = homeactivity;
    }

    @Override
    public final void onClick(View view) {
        activity.showPanel(false);
        activity.reload();
    }
}
