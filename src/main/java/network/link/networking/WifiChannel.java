/*
 * Adapts a connected TCP socket to the Channel interface. Both streams come straight from the
 * socket on each call, keepalive always answers true, and the transfer rating is the one that
 * Medium.WIFI reports, so the node can rank this link against other media.
 */
package network.link.networking;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import network.link.Channel;
import network.link.Medium;

/**
 * A Channel over a connected TCP socket.
 */
final class WifiChannel implements Channel {
    private final Socket socket;

    WifiChannel(Socket socket) {
        this.socket = socket;
    }

    @Override public boolean keepalive() {return true;}

    @Override public InputStream getInputStream() throws IOException {return socket.getInputStream();}

    @Override public OutputStream getOutputStream() throws IOException {return socket.getOutputStream();}

    @Override public int getTransferRating() {return Medium.WIFI.getTransferRating();}
}
