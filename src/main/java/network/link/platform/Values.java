/*
 * Holds shared constants: the UDP discovery and TCP server ports, timeouts and periods in
 * milliseconds, the Bluetooth service UUID and channel count, and the texts of exception and error
 * messages.
 */
package network.link.platform;

import java.util.UUID;

public final class Values {
    public static final int DISCOVERY_PORT = 43214;
    public static final int SERVER_PORT = 41234;
    public static final int BT_CHANNELS = 30;
    /**
     * Discovery gives up after 10 seconds: the watchdog sleeps this long before closing the
     * socket, while the client resends its broadcast every second, which gives about ten attempts.
     */
    public static final long DISCOVERY_TIMEOUT = 10000;
    public static final long CONNECTION_TIMEOUT = 7000;
    public static final long PING_PERIOD = 1000;
    public static final long PING_THRESHOLD = 5000;
    public static final long RECONNECTION_PERIOD = 3000;
    public static final String SERVICE = "NetworkLink";
    public static final String SEPARATOR = "#";
    public static final String EXCEPTION_BLUETOOTH_NOT_SUPPORTED = "Bluetooth is not supported";
    public static final String EXCEPTION_BLUETOOTH_TURNED_OFF = "Bluetooth is turned off";
    /**
     * Texts that end in a colon and space, or that start with a space, are meant to be joined with
     * a value, such as a class name placed before EXCEPTION_NOT_INSTANCE_OF.
     */
    public static final String EXCEPTION_REMOTE_DEVICE_NOT_RESPONDING =
            "The remote device is not responding - affected CommChannel: ";
    public static final String EXCEPTION_BLUETOOTH_ALL_CHANNELS_IN_USE = "Host unreachable - all Bluetooth channels" +
            " in use";
    public static final String EXCEPTION_TRANSMISSION_ERROR = "An invalid message was received: ";
    public static final String EXCEPTION_NOT_INSTANCE_OF = " is not an instance of ";
    public static final String EXCEPTION_END_OF_STREAM = "The end of the stream has been reached";
    public static final String ERROR_NON_JSON_COMPLIANT_PARAMETER = " is not representable as a JSON String";
    public static final String ERROR_ODD_PARAMETER_NUMBER = "The number of parameters is odd - it has to be even to " +
            "form key value pairs";
    public static final String ERROR_INVALID_DEVICE_IDENTIFIER = " is not a valid device identifier inside ";
    public static final UUID BT_UUID = UUID.fromString("487ff97e-3b13-11e3-bee0-ce3f5508acd9");
    public static final String ERROR_CONTEXT_NOT_SPECIFIED = "A Context has to be specified using AndroidContext." +
            "setContext(getApplicationContext()) before NetworkLink will work on Android!";
}
