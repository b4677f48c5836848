/*
 * Accepts incoming Bluetooth RFCOMM connections on a numbered channel and, when possible, on a
 * service UUID as well. open creates the server sockets and returns the channel number, channel
 * returns one BtChannel per accepted socket, and close closes both server sockets. With two server
 * sockets, one BtAcceptThread per socket blocks in accept and hands its socket or exception to the
 * shared concurrent queues, which channel drains.
 */
package network.link.networking;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import network.link.Channel;
import network.link.Channeller;
import network.link.Medium;
import network.link.platform.Platform;
import network.link.platform.Values;

/**
 * Uses Bluetooth to give an appearance of a server socket.
 */
final class BtAcceptor implements Channeller {

    private BluetoothServerSocket serverSocketUuid;
    private BluetoothServerSocket serverSocketChannel;
    private Thread uuidAccept;
    private Thread channelAccept;
    private int btChannelListeningTo;
    /**
     * Written by the accept threads and read by channel on the caller's thread, hence the
     * concurrent queues.
     */
    final Queue<BluetoothSocket> pendingSockets = new ConcurrentLinkedQueue<>();
    final Queue<IOException> pendingExceptions = new ConcurrentLinkedQueue<>();

    @Override
    public Medium getMedium() {
        return Medium.BLUETOOTH;
    }

    @Override
    public String open() throws IOException {
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            throw new IOException(Values.EXCEPTION_BLUETOOTH_NOT_SUPPORTED);
        }
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            throw new IOException(Values.EXCEPTION_BLUETOOTH_TURNED_OFF);
        }
        int[] channelListeningTo = new int[1];
        // Tries channels from BT_CHANNELS downward, and BT_CHANNELS is also the default channel
        // BtConnector uses.
        serverSocketChannel = BtConnectionThread.listenToFirstUnusedChannel(channelListeningTo);
        btChannelListeningTo = channelListeningTo[0];
        try {
            serverSocketUuid = BtConnectionThread.listen(Values.BT_UUID);
        } catch (IOException e) {
            // Listening by uuid is optional; without it only serverSocketChannel is used
            Platform.log(e);
        }
        // Results left over from an earlier open are dropped, so channel cannot return them.
        pendingSockets.clear();
        pendingExceptions.clear();
        return String.valueOf(btChannelListeningTo);
    }

    @Override
    public Channel channel() throws IOException {
        if (serverSocketUuid == null) {
            return new BtChannel(serverSocketChannel.accept());
        }
        // A thread still blocked in accept from an earlier call is reused, so each server socket
        // has at most one accept running.
        if (channelAccept == null || !channelAccept.isAlive()) {
            channelAccept = new Thread(new BtAcceptThread(this, serverSocketChannel));
            channelAccept.start();
        }
        if (uuidAccept == null || !uuidAccept.isAlive()) {
            uuidAccept = new Thread(new BtAcceptThread(this, serverSocketUuid));
            uuidAccept.start();
        }
        while (pendingSockets.isEmpty() && pendingExceptions.isEmpty());
        // A waiting socket wins over a queued exception, and the exception is thrown only when no
        // socket is waiting.
        if (pendingSockets.isEmpty()) {
            throw pendingExceptions.poll();
        }
        return new BtChannel(pendingSockets.poll());
    }

    @Override
    public synchronized void close() {
        // Closing the server sockets makes any blocked accept throw, and the accept threads queue
        // those as exceptions.
        BtConnectionThread.close(serverSocketUuid);
        BtConnectionThread.close(serverSocketChannel);
    }

    private class BtAcceptThread implements Runnable {

        private BluetoothServerSocket mServerSocket;
        final BtAcceptor acceptor;

        BtAcceptThread(BtAcceptor acceptor, BluetoothServerSocket serverSocket) {
            this.acceptor = acceptor;
            mServerSocket = serverSocket;
        }

        @Override
        public void run() {
            try {
                acceptor.pendingSockets.offer(mServerSocket.accept());
            } catch (IOException e) {
                acceptor.pendingExceptions.offer(e);
            }
        }

    }

}
