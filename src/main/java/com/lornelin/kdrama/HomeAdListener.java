/*
 * Ad listener that shows the home banner only after an ad loads and removes it from the layout
 * when loading fails.
 */
package com.lornelin.kdrama;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

final class HomeAdListener extends AdListener {
    final ActivityHome activity;
    final AdView adView;

    HomeAdListener(ActivityHome homeactivity, AdView adview) {
        super();
        activity = homeactivity;
        adView = adview;
    }

    @Override
    public final void onAdFailedToLoad(int i) {
        super.onAdFailedToLoad(i);
        // The failed banner leaves no empty space.
        adView.setVisibility(View.GONE);
    }

    @Override
    public final void onAdLoaded() {
        super.onAdLoaded();
        adView.setVisibility(View.VISIBLE);
    }
}
