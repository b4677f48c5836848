// Stand-in for the ad SDK's interstitial ad: no ad server, so nothing ever loads or shows.
package com.google.android.gms.ads;

import android.content.Context;

public class g {

    public g(Context context) {
    }

    public void a(String adUnitId) {
    }

    public void a(a_2 listener) {
    }

    public void a(c_2 request) {
    }

    public boolean a() {
        return false;
    }

    public void b() {
    }
}
