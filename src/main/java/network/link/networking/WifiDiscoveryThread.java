/*
 * Handles UDP discovery on Values.DISCOVERY_PORT for both sides of a link. A server instance
 * listens on that port and replies with a single zero byte to any datagram whose bytes equal its
 * name. A client instance holds one packet per broadcast address, each carrying the name. Its
 * discover method sends these packets every second from a helper thread and returns the host
 * address of the first reply. The watchdog inherited from DiscoveryThread closes the socket after
 * the timeout, which ends the sender loop and makes the pending receive throw.
 */
package network.link.networking;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import network.link.platform.Platform;
import network.link.platform.Values;

final class WifiDiscoveryThread extends DiscoveryThread {
    DatagramSocket socket;
    Set<DatagramPacket> packets;

    private WifiDiscoveryThread(String name) {
        super(name);
    }

    private WifiDiscoveryThread(String name, Set<InetAddress> addresses) {
        super(name);
        // getBytes uses the default charset, and both sides have to encode the name the same way
        // for the server's byte comparison to match.
        byte[] bytes = name.getBytes();
        packets = new HashSet<>();
        for(InetAddress address : addresses) {
            packets.add(new DatagramPacket(bytes, bytes.length, address, Values.DISCOVERY_PORT));
        }
    }

    static DiscoveryService createDiscoveryService(String name) {
        return new WifiDiscoveryThread(name);
    }

    @Override void open() throws SocketException {
        socket = new DatagramSocket(Values.DISCOVERY_PORT);
    }

    @Override void runService() {
        try {
            // One byte longer than the name, so a longer name arrives too long and isn't answered.
            byte[] name = getName().getBytes();
            DatagramPacket packet = new DatagramPacket(new byte[name.length + 1], name.length + 1);
            socket.receive(packet);
            // Only the received length is compared; for the name "ab" the buffer holds 3 bytes, so
            // "a" and "abc" are both rejected.
            if(Arrays.equals(Arrays.copyOf(packet.getData(), packet.getLength()), name)) {
                DatagramPacket response = new DatagramPacket(new byte[]{(byte) 0}, 1, packet.getAddress(), packet.getPort());
                socket.send(response);
            }
        } catch(IOException e) {
            Platform.log(e);
        }
    }

    @Override void close() {
        socket.close();
    }

    static String discover(String name) throws IOException {
        return new WifiDiscoveryThread(name, AndroidDhcp.getBroadcastAddress()).discoverWithTimeout();
    }

    @Override String discover() throws IOException {
        // The socket is unbound, so it gets an ephemeral port; the server replies to that port,
        // taken from packet.getPort.
        socket = new DatagramSocket();
        new Thread(new Runnable() {
            @Override public void run() {
                // The sender loop ends only once the socket is closed, either after a reply or by
                // timeout.
                while(!socket.isClosed()) {
                    for(DatagramPacket packet : packets) {
                        try {
                            socket.send(packet);
                        } catch(IOException e) {
                            Platform.log(e);
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch(InterruptedException e) {
                        Platform.log(e);
                    }
                }
            }
        }).start();
        // Any one-byte datagram arriving on this socket counts as the reply.
        DatagramPacket packet = new DatagramPacket(new byte[1], 1);
        socket.receive(packet);
        socket.close();
        return packet.getAddress().getHostAddress();
    }

    @Override void timeout() {
        socket.close();
    }
}
