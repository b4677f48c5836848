/*
 * Adapts a connected Bluetooth socket to the Channel interface. Both streams come straight from
 * the socket on each call, keepalive always answers true, and the transfer rating is the one that
 * Medium.BLUETOOTH reports, so the node can compare this link with others of a different medium.
 */
package network.link.networking;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import network.link.Channel;
import network.link.Medium;

/**
 * A Channel over a connected Bluetooth socket.
 */
final class BtChannel implements Channel {
    private final BluetoothSocket socket;

    BtChannel(BluetoothSocket socket) {
        this.socket = socket;
    }

    @Override public boolean keepalive() {return true;}

    @Override public InputStream getInputStream() throws IOException {return socket.getInputStream();}

    @Override public OutputStream getOutputStream() throws IOException {return socket.getOutputStream();}

    @Override public int getTransferRating() {return Medium.BLUETOOTH.getTransferRating();}
}
