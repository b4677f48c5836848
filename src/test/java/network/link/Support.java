package network.link;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

import network.link.linkage.Signal;
import network.link.platform.AndroidContext;
import network.link.platform.Values;

/**
 * Test helpers: the stand-in phone's Wi-Fi on loopback, bounded waits that run the main looper,
 * and a Listener that records what a node reports.
 */
public final class Support {

    /** 127.0.0.1 in 255.0.0.0, low byte first as Android stores it: the host's code is 1. */
    public static void loopbackWifi() {
        Context context = RuntimeEnvironment.getApplication();
        DhcpInfo info = new DhcpInfo();
        info.ipAddress = 0x0100007F;
        info.netmask = 0x000000FF;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(info);
        AndroidContext.setContext(context);
    }

    public static void await(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call())
                    return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out waiting for " + what);
    }

    public static void stop(final Node... nodes) {
        for (final Node node : nodes) {
            if (node == null)
                continue;
            node.stop();
            await("node to stop", () -> !node.isRunning() && !node.isConnected());
            // The JDK frees a socket that a thread still waits on only once that thread wakes, so
            // a stopped server can hold its ports for a moment, and a new one could not open them.
            if (node instanceof Server)
                await("the server's ports to be free", Support::portsFree);
        }
    }

    private static boolean portsFree() {
        try (ServerSocket tcp = new ServerSocket(Values.SERVER_PORT);
             DatagramSocket udp = new DatagramSocket(Values.DISCOVERY_PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Closes the server's link to that node as a broken connection would, without a DISCONNECT. */
    public static void breakLink(Node server, int node) throws Exception {
        Field field = Server.class.getDeclaredField("links");
        field.setAccessible(true);
        Object link = ((Map<?, ?>) field.get(server)).get(node);
        Method close = link.getClass().getDeclaredMethod("close");
        close.setAccessible(true);
        close.invoke(link);
    }

    /** Writes one frame as a peer's node would: the signal's byte, the payload's length, the payload. */
    public static void frame(Socket socket, Signal signal, String payload) throws IOException {
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.write(signal.ordinal());
        out.writeInt(payload.length());
        out.write(payload.getBytes());
    }

    /** Records each event as text, such as "connect 1 ann", and each message as text. */
    public static class Recorder implements Listener {
        public final List<String> events = new CopyOnWriteArrayList<>();
        public final List<String> messages = new CopyOnWriteArrayList<>();

        public boolean has(String event) {
            return events.contains(event);
        }

        public boolean got(String message) {
            return messages.contains(message);
        }

        @Override public void onListen(Map<Medium, String> addresses) {events.add("listen " + addresses);}
        @Override public void onConnect(int id, String name) {events.add("connect " + id + " " + name);}
        @Override public void onDisconnect(int id, String name) {events.add("disconnect " + id + " " + name);}
        @Override public void onSuspend(int id) {events.add("suspend " + id);}
        @Override public void onResume(int id) {events.add("resume " + id);}
        @Override public void onReceive(int id, byte[] message) {messages.add(new String(message));}
        @Override public void onStopNode() {events.add("stop");}
        @Override public void onFailStarting(Map<Medium, IOException> exceptions) {events.add("fail " + exceptions.keySet());}
    }
}
