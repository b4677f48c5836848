/*
 * Loops while the link runs, adding the elapsed wall-clock time to both of the link's idle
 * counters. When no input has arrived for more than PING_THRESHOLD ms, it reports the neighbour as
 * not responding, closes the link and ends. When nothing has been sent for more than PING_PERIOD
 * ms, it sends a PING.
 */
package network.link.linkage;

import java.io.IOException;

import network.link.platform.Values;

class KeepAliveThread implements Runnable {

    final DefaultLink link;

    KeepAliveThread(DefaultLink link) {
        this.link = link;
    }

    @Override
    public void run() {
        link.lastSystemTimeMs = System.currentTimeMillis();

        while (link.isRunning()) {
            long time = System.currentTimeMillis();
            long deltaTime = time - link.lastSystemTimeMs;
            link.lastSystemTimeMs = time;

            link.timeMsSinceLastInput += deltaTime;
            link.timeMsSinceLastOutput += deltaTime;

            if (link.timeMsSinceLastInput > Values.PING_THRESHOLD) {
                link.getMediator().onError(new IOException(
                        Values.EXCEPTION_REMOTE_DEVICE_NOT_RESPONDING + link.getRemoteId()));
                link.close();
                break;
            }

            if (link.timeMsSinceLastOutput > Values.PING_PERIOD) {
                link.send(Signal.PING.ordinal(), null);
                link.timeMsSinceLastOutput = 0;
            }
        }
    }

}
