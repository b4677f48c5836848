package network.link.networking;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import network.link.platform.Platform;
import network.link.platform.Values;

/**
 * Provides convenience methods when dealing with Bluetooth connections.
 */
final class BtConnectionThread extends ConnectionThread {

    private final BluetoothSocket socket;

    private BtConnectionThread(BluetoothSocket socket) {
        this.socket = socket;
    }

    @Override
    protected void connect() throws IOException {
        socket.connect();
    }

    @Override
    protected void timeout() throws IOException {
        socket.close();
    }

    /**
     * Connects to a {@link BluetoothDevice}.
     * @param device the device to connect to
     * @param uuid the uuid of the device
     * @return a connected BluetoothSocket
     * @throws java.io.IOException on failure
     */
    static BluetoothSocket connect(BluetoothDevice device, UUID uuid) throws IOException {
        BluetoothSocket bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid);
        new BtConnectionThread(bluetoothSocket).connectWithTimeout();
        return bluetoothSocket;
    }

    /**
     * Connects to a {@link BluetoothDevice}.
     * @param device the device to connect to
     * @param channel the bluetooth channel of the device
     * @return a connected BluetoothSocket
     * @throws java.io.IOException on failure
     */
    static BluetoothSocket connect(BluetoothDevice device, int channel) throws IOException {
        try {
            Method connectMethod = device.getClass().getMethod(
                    "createRfcommSocket", new Class[]{int.class});
            BluetoothSocket socket = (BluetoothSocket) connectMethod.invoke(device, channel);
            new BtConnectionThread(socket).connectWithTimeout();
            return socket;
        } catch (InvocationTargetException e) {
            //unwrap the IOException
            //so that it can be handled by typed catch statements
            throw (IOException) e.getTargetException();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens a new bluetooth server socket.
     * @param uuid the uuid of the server socket
     * @return a bluetooth server socket listening to the given uuid
     * @throws java.io.IOException on failure
     */
    static BluetoothServerSocket listen(UUID uuid) throws IOException {
        return BluetoothAdapter.getDefaultAdapter().
                listenUsingRfcommWithServiceRecord(Values.SERVICE, uuid);
    }

    static BluetoothServerSocket listenToFirstUnusedChannel(int[] channel) throws IOException {
        for (int i = Values.BT_CHANNELS; i > 0; i--) {
            channel[0] = i;
            try {
                return listen(i);
            } catch (IOException e) {
                Platform.log(e);
            }
        }
        throw new IOException(Values.EXCEPTION_BLUETOOTH_ALL_CHANNELS_IN_USE);
    }

    static BluetoothServerSocket listen(int channel) throws IOException {
        try {
            Method listenMethod = BluetoothAdapter.getDefaultAdapter().getClass().
                    getMethod("listenUsingRfcommOn", new Class[] {int.class});
            return (BluetoothServerSocket) listenMethod.
                    invoke(BluetoothAdapter.getDefaultAdapter(), channel);
        } catch (InvocationTargetException e) {
            //unwrap the IOException
            //so that it can be handled by typed catch statements
            throw (IOException) e.getTargetException();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Closes a server socket and logs exceptions if they occur.
     * @param serverSocket the server socket which is to be closed
     */
    static void close(BluetoothServerSocket serverSocket) {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                Platform.log(e);
            }
        }
    }
}
