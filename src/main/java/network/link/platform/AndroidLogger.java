/*
 * Sends library log output to Android's Log under the tag NetworkLink, with exceptions at warning
 * level and strings at debug level.
 */
package network.link.platform;

import android.util.Log;

final class AndroidLogger implements Logger {
    private static final String TAG = "NetworkLink";

    @Override public final void log(Exception e) {
        Log.w(TAG, e);
    }

    @Override public final void log(String s) {
        Log.d(TAG, s);
    }
}
