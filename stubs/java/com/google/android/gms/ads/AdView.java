// Stand-in for the ads SDK's AdView: an empty banner container that never reaches the network.
// isLoading() tells whether loadAd was called.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdSize mAdSize;
    private String mAdUnitId;
    private boolean mLoading;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    /** Records the request; no ad ever arrives, so the view stays empty. */
    public void loadAd(AdRequest request) {
        mLoading = true;
    }

    /** True once loadAd has been called. */
    public boolean isLoading() {
        return mLoading;
    }
}
