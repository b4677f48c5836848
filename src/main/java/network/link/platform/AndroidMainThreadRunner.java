package network.link.platform;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts tasks to the Android main (UI) thread.
 */
final class AndroidMainThreadRunner implements Runner {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override public void runOnThread(Runnable runnable) {
        handler.post(runnable);
    }
}
