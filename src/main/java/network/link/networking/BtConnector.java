/*
 * Connects out to one remote Bluetooth device, first by the service UUID and then by an RFCOMM
 * channel number.
 */
package network.link.networking;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import network.link.Channel;
import network.link.Channeller;
import network.link.Medium;
import network.link.platform.Platform;
import network.link.platform.Values;

/**
 * Provides methods to connect to and establish
 * communication with another device via Bluetooth.
 */
final class BtConnector implements Channeller {

    private final String remoteMac;
    private final int btChannel;

    BtConnector(String remoteMac) {
        // The address is the MAC, optionally followed by the separator and a channel number.
        // Without a channel, BT_CHANNELS is used, which is the first channel BtAcceptor tries; a
        // non-numeric channel makes parseInt throw NumberFormatException.
        String[] addresses = remoteMac.split(Values.SEPARATOR);
        this.remoteMac = addresses[0];
        this.btChannel = (addresses.length > 1) ? Integer.parseInt(addresses[1]) : Values.BT_CHANNELS;
    }

    @Override
    public Medium getMedium() {
        return Medium.BLUETOOTH;
    }

    @Override
    public String open() throws IOException {
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            throw new IOException(Values.EXCEPTION_BLUETOOTH_NOT_SUPPORTED);
        }
        // Nothing is opened locally, so there is no address to report.
        return null;
    }

    @Override
    public Channel channel() throws IOException {
        // Discovery is cancelled first because an ongoing scan slows down or disrupts connection
        // attempts.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().
                getRemoteDevice(remoteMac);
        BluetoothSocket socket;

        try {
            socket = BtConnectionThread.connect(bluetoothDevice, Values.BT_UUID);
        } catch (IOException e) {
            Platform.log(e);
            // Falls back to the channel, and if this also fails its IOException reaches the
            // caller.
            socket = BtConnectionThread.connect(bluetoothDevice, btChannel);
        }

        return new BtChannel(socket);
    }

    @Override
    public void close() {
        //no resources are held between opening and closing a BtConnector
    }

}
