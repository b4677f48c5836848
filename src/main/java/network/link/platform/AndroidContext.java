package network.link.platform;

import android.content.Context;

/**
 * Holds the Context that the Android parts of the library use (AndroidDhcp reads the Wi-Fi state
 * through it). It must be set before a node is built.
 */
public final class AndroidContext {
    private static Context context;

    public static void setContext(Context context) {
        AndroidContext.context = context;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Called by Platform.assertPrepared on Android.
     */
    static void assertPrepared() {
        if(context == null) throw new IllegalStateException(Values.ERROR_CONTEXT_NOT_SPECIFIED);
    }
}
