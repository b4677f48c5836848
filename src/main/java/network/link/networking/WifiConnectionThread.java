/*
 * Makes a TCP connection to Values.SERVER_PORT at a given host, bounded by ConnectionThread's
 * timeout handling. The static connect creates an unconnected socket, runs connectWithTimeout and
 * returns the socket. timeout closes the socket, so a connect still blocked at that point ends
 * with an exception.
 */
package network.link.networking;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import network.link.platform.Values;

final class WifiConnectionThread extends ConnectionThread {
    private final Socket socket;
    private final String ipAddress;

    private WifiConnectionThread(Socket socket, String ipAddress) {
        this.socket = socket;
        this.ipAddress = ipAddress;
    }

    @Override void connect() throws IOException {
        socket.connect(new InetSocketAddress(InetAddress.getByName(ipAddress), Values.SERVER_PORT));
    }

    @Override void timeout() throws IOException {socket.close();}

    static Socket connect(String address) throws IOException {
        Socket socket = new Socket();
        new WifiConnectionThread(socket, address).connectWithTimeout();
        return socket;
    }
}
