// Stand-in for the consent SDK: there is no consent server and no way to know where the phone is,
// so every request answers UNKNOWN on the main thread and the location counts as unknown (EEA).
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    private static ConsentInformation instance;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null)
            instance = new ConsentInformation();
        return instance;
    }

    public void addTestDevice(String testDevice) {
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
