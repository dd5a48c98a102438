// Stand-in for the ads SDK's AdListener: callbacks an app may override; this stand-in never calls them.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
