// Stand-in for the ad SDK's start-up call: no ad server is reached; it does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
