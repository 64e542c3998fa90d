/*
 * Click handler that opens ActivitySetting from the home activity through
 * AppUtils.startActivityWithExtras, passing null for the extras.
 */
package com.lornelin.kdrama;

import android.view.View;

import com.lornelin.kdrama.utilities.AppUtils;

final class SettingsClickListener implements View.OnClickListener {
    final ActivityHome activity;

    SettingsClickListener(ActivityHome homeactivity) {
        activity = homeactivity;
    }

    @Override
    public final void onClick(View view) {
        AppUtils.startActivityWithExtras(activity, ActivitySetting.class, null);
    }
}
