/*
 * Click handler that passes an empty query to the home activity's search, whatever view was
 * clicked.
 */
package com.lornelin.kdrama;

import android.view.View;

final class ClearQueryClickListener implements View.OnClickListener {
    final ActivityHome activity;

    ClearQueryClickListener(ActivityHome homeactivity) {
        activity = homeactivity;
    }

    @Override
    public final void onClick(View view) {
        activity.search("");
    }
}
