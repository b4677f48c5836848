/*
 * Connects to the accepting side of a Wi-Fi link, first turning the given string into a host
 * address, by broadcast discovery if needed.
 */
package network.link.networking;

import java.io.IOException;

import network.link.Channel;
import network.link.Channeller;
import network.link.Medium;

final class WifiConnector implements Channeller {
    private String address;
    private boolean discoverySuccessful;

    WifiConnector(String address) {
        // An all-digit string is a code from WifiAcceptor.open; for example, "17" becomes whatever
        // address AndroidDhcp.getRemoteIpAddress(17) returns.
        if(address.matches("[0-9]+")) {
            this.address = AndroidDhcp.getRemoteIpAddress(Integer.parseInt(address));
            discoverySuccessful = true;
        } else if(getMedium().isValidCode(address)) {
            this.address = address;
            discoverySuccessful = true;
        } else {
            this.address = address;
            discoverySuccessful = false;
        }
    }

    @Override public Medium getMedium() {return Medium.WIFI;}

    @Override public String open() throws IOException {
        // open has to run before channel for a name; it replaces the name with the replying host's
        // address, so later opens skip discovery.
        if(!discoverySuccessful) {
            address = WifiDiscoveryThread.discover(address);
            discoverySuccessful = true;
        }
        return null;
    }

    @Override public Channel channel() throws IOException {
        return new WifiChannel(WifiConnectionThread.connect(address));
    }

    @Override public void close() {}
}
