/*
 * Runs a discovery service on a background loop, and bounds a client-side lookup with a timeout.
 * allowDiscovery opens the subclass's resource, then starts a thread that calls runService over
 * and over until that thread is interrupted. preventDiscovery interrupts the thread and closes the
 * resource. discoverWithTimeout starts this object as a watchdog that calls timeout after
 * Values.DISCOVERY_TIMEOUT, while discover blocks on the caller's thread.
 */
package network.link.networking;

import java.io.IOException;
import java.net.SocketException;

import network.link.platform.Platform;
import network.link.platform.Values;

abstract class DiscoveryThread implements Runnable, DiscoveryService {
    private Thread thread;
    private String name;

    DiscoveryThread(String name) {
        this.name = name;
    }

    String getName() {return name;}

    @Override public void allowDiscovery() throws SocketException {
        if(!isRunning()) {
            // open runs before the loop thread exists, so runService always finds the resource
            // ready; if open throws, no thread is started.
            open();
            thread = new Thread(new Runnable() {
                @Override public void run() {
                    while(isRunning()) runService();
                }
            });
            thread.start();
        }
    }

    @Override public void preventDiscovery() {
        if(isRunning()) {
            thread.interrupt();
            close();
        }
    }

    /**
     * Running means a started thread that is alive and not yet interrupted, so a repeated
     * allowDiscovery while running does nothing.
     */
    boolean isRunning() {return thread != null && thread.isAlive() && !thread.isInterrupted();}

    abstract void open() throws SocketException;
    abstract void runService();
    abstract void close();
    /**
     * discover blocks on the caller's thread; timeout is called from the watchdog thread and has
     * to make that blocked call end.
     */
    abstract String discover() throws IOException;
    abstract void timeout();

    // Watchdog: aborts a pending discovery once the timeout has elapsed
    @Override public void run() {
        try {
            Thread.sleep(Values.DISCOVERY_TIMEOUT);
            timeout();
        } catch (InterruptedException e) {
            Platform.log(e);
        }
    }

    String discoverWithTimeout() throws IOException {
        Thread thread = new Thread(this);
        thread.start();
        String discovered = discover();
        // Interrupting the watchdog cuts its sleep short, so timeout is not called after a
        // successful discover; run logs the interruption.
        thread.interrupt();
        return discovered;
    }
}
