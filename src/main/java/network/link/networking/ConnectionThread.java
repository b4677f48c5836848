package network.link.networking;

import java.io.IOException;

import network.link.platform.Platform;
import network.link.platform.Values;

/**
 * A thread which attempts to establish a connection and times itself out if it doesn't.
 */
abstract class ConnectionThread implements Runnable {

    @Override
    public final void run() {
        try {
            Thread.sleep(Values.CONNECTION_TIMEOUT);
            try {
                timeout();
            } catch (IOException e) {
                Platform.log(e);
            }
        } catch (InterruptedException e) {
            Platform.log(e);
        }
    }

    /**
     * Establishes a connection that can timeout.
     * @throws IOException on failure
     */
    final void connectWithTimeout() throws IOException {
        Thread timeout = new Thread(this);
        timeout.start();
        connect();
        timeout.interrupt();
    }

    /**
     * Attempts to establish a connection.
     * @throws IOException on failure
     */
    abstract void connect() throws IOException;

    /**
     * Called when connecting takes longer than the timeout.
     * @throws IOException on failure
     */
    abstract void timeout() throws IOException;

}
