// Stand-in for the ad SDK's AdRequest and its Builder: no ad service exists here, so a request
// carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    /**
     * Only build() is here; the SDK builder's setters, such as addTestDevice, are absent.
     */
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
