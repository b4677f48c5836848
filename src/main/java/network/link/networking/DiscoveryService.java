package network.link.networking;

import java.net.SocketException;

/**
 * Provides facilities to make the device searchable.
 */
interface DiscoveryService {

    void allowDiscovery() throws SocketException;

    void preventDiscovery();

}
