// Stand-in for the ad SDK's InterstitialAd (the full-screen ad): no ad service exists here; it
// never has an ad. loadAd answers as the banner stand-in does, later on the main looper, with
// onAdFailedToLoad(3) (no fill); isLoaded() stays false and show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private final AdView loader;

    public InterstitialAd(Context context) {
        loader = new AdView(context);
    }

    /**
     * The id is dropped, whereas the SDK's loadAd throws when no unit id was set; that never
     * happens here.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        loader.setAdListener(listener);
    }

    public void loadAd(AdRequest request) {
        loader.loadAd(request);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
