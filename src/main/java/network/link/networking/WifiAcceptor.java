/*
 * Serves the accepting side of a Wi-Fi link. open binds a TCP server socket on Values.SERVER_PORT
 * with a backlog of 100. When a name was given, open also starts answering discovery requests for
 * that name. Each channel call blocks until one client connects, then wraps that client's socket.
 * close shuts the server socket and stops discovery, and it also works on an acceptor that was
 * never opened.
 */
package network.link.networking;

import java.io.IOException;
import java.net.ServerSocket;

import network.link.Channel;
import network.link.Channeller;
import network.link.Medium;
import network.link.platform.Platform;
import network.link.platform.Values;

final class WifiAcceptor implements Channeller {
    private ServerSocket serverSocket;
    private DiscoveryService discovery;

    /**
     * Without a name, no discovery service exists, so clients have to reach this side by its
     * numeric code or address.
     */
    WifiAcceptor(String name) {
        if(name != null) discovery = WifiDiscoveryThread.createDiscoveryService(name);
    }

    @Override public Medium getMedium() {return Medium.WIFI;}

    @Override public String open() throws IOException {
        serverSocket = new ServerSocket(Values.SERVER_PORT, 100);
        if(discovery != null) discovery.allowDiscovery();
        // The code comes back as digits; WifiConnector turns an all-digit address into an IP
        // through AndroidDhcp.getRemoteIpAddress.
        return String.valueOf(AndroidDhcp.getCode());
    }

    @Override public Channel channel() throws IOException {return new WifiChannel(serverSocket.accept());}

    @Override public synchronized void close() {
        if(serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                Platform.log(e);
            }
        }
        if(discovery != null) discovery.preventDiscovery();
    }
}
