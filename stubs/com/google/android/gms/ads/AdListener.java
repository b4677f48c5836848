// Stand-in for the ad SDK's ad listener base class.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
