// Stand-in for the ad SDK's AdListener: no ad service exists here. A plain base whose hooks do
// nothing; callers override the ones they need. Only onAdFailedToLoad is ever called here.
package com.google.android.gms.ads;

/**
 * The SDK's listener has more hooks, such as onAdOpened; this stub keeps only these three.
 */
public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
