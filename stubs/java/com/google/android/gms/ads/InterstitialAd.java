// Stand-in for the ads SDK's InterstitialAd: no network, so an ad is never loaded and never shown.
// isLoading() tells whether loadAd was called.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mLoading;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /** Records the request; the ad never finishes loading. */
    public void loadAd(AdRequest request) {
        mLoading = true;
    }

    /** True once loadAd has been called. */
    public boolean isLoading() {
        return mLoading;
    }

    public boolean isLoaded() {
        return false;
    }

    /** Shows nothing: there is never a loaded ad. */
    public void show() {
    }
}
