package network.link.networking;

import network.link.Channeller;
import network.link.Medium;
import network.link.platform.Platform;

/**
 * A factory for creating connectors and acceptors which are specific to
 * the medium which is to be used.
 */
public final class ChannellerFactory {

    private static final String PACKAGE = "network.link.networking.";

    /**
     * Builds a connector for the given medium.
     * @param medium the medium for which a connector is to be created
     * @param address the address of the remote device
     * @return a connector instance for the given medium or null if
     * the medium is not supported by the current platform
     */
    public static Channeller createConnector(Medium medium, String address) {
        switch (medium) {
            case WIFI:
                return new WifiConnector(address);
            case BLUETOOTH:
                if (Platform.PLATFORM == Platform.ANDROID) {
                    try {
                        return (Channeller) Class.forName(PACKAGE + "BtConnector").
                                getDeclaredConstructor(String.class).newInstance(address);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
        }
        return null;
    }

    /**
     * Builds an acceptor for the current medium.
     * @param medium the currently used medium
     * @param name the name this device answers discovery by - only used on Wifi
     * @return an acceptor instance for the current medium or null if
     * the medium is not supported by the current platform
     */
    public static Channeller createAcceptor(Medium medium, String name) {
        switch (medium) {
            case WIFI:
                return new WifiAcceptor(name);
            case BLUETOOTH:
                if (Platform.PLATFORM == Platform.ANDROID) {
                    try {
                        return (Channeller) Class.forName(PACKAGE + "BtAcceptor").
                                getDeclaredConstructor().newInstance();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
        }
        return null;
    }

}
