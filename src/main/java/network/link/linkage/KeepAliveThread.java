package network.link.linkage;

import java.io.IOException;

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

            // More than 5000 ms without input closes the link and ends this loop; no suspend is
            // posted here.
            if (link.timeMsSinceLastInput > 5000L) {
                link.getMediator().onError(new IOException(
                        "The remote device is not responding - affected CommChannel: " + link.getRemoteId()));
                link.close();
                break;
            }

            // Pings after 1000 ms of silence so the peer's input timeout stays quiet.
            if (link.timeMsSinceLastOutput > 1000L) {
                link.send(Signal.PING.ordinal(), null);
                link.timeMsSinceLastOutput = 0;
            }
        }
    }

}
