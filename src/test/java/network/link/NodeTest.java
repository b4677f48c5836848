/*
 * Runs a WIFI server and its clients on loopback under Robolectric and checks what each side's
 * Listener reports. Before each test a server named "table" is built and the test waits until it
 * reports that it listens; afterwards close stops whichever nodes exist. Events are compared as
 * the text that Support.Recorder builds, such as "connect 1 ann". Every wait goes through
 * Support.await, which is bounded and also runs the main looper, so callbacks that
 * setPostToMainThread posts there are delivered while the test waits.
 */
package network.link;

import static network.link.Support.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import network.link.Support.Recorder;
import network.link.callback.SimpleSendCallback;
import network.link.callback.SendCallback;
import network.link.linkage.Signal;

@RunWith(RobolectricTestRunner.class)
public class NodeTest {

    private final Recorder hostEvents = new Recorder(), clientEvents = new Recorder();
    private Node server, client;

    @Before
    public void listen() {
        // Building a node checks for an Android context, as RulesTest shows, so the context and
        // loopback Wi-Fi state must be in place before the builder runs.
        Support.loopbackWifi();
        server = new ServerBuilder(hostEvents, Medium.WIFI).setName("table").setPostToMainThread().build();
        server.start();
        // The host's WIFI address prints as 1, the code that loopback Wi-Fi gives it, and that is
        // the code the clients join with.
        await("server to listen", () -> hostEvents.has("listen {WIFI=1}"));
    }

    @After
    public void close() {
        // Support.stop skips nulls, so tests that never built a client still close cleanly.
        Support.stop(server, client);
    }

    /**
     * The code can be the host's short code "1" or a full IPv4 address; both are valid WIFI codes.
     * The first client always gets id 1, so both sides must report "connect 1 ann".
     */
    private void join(String code) {
        client = new ClientBuilder(clientEvents, Medium.WIFI, code).setName("ann").setPostToMainThread().build();
        client.start();
        await("client to join", () -> hostEvents.has("connect 1 ann") && clientEvents.has("connect 1 ann"));
    }

    @Test
    public void messagesTravelBothWaysWithCallbacks() {
        join("1");
        assertEquals(1, client.getOwnId());
        assertEquals("ann", server.getName(1));
        // The callbacks store their outcome in this array, and the await below polls it until both
        // sends report success.
        final String[] results = new String[2];
        server.send("deal".getBytes(), new SimpleSendCallback() {
            @Override public void onSuccess() {results[0] = "sent";}
            @Override public void onFailure() {results[0] = "failed";}
        });
        client.send("play".getBytes(), new SimpleSendCallback() {
            @Override public void onSuccess() {results[1] = "sent";}
            @Override public void onFailure() {results[1] = "failed";}
        });
        await("messages", () -> clientEvents.got("deal") && hostEvents.got("play")
                && "sent".equals(results[0]) && "sent".equals(results[1]));
        // A 20000-byte message and a zero-length one check that the length-prefixed framing
        // carries both extremes.
        char[] big = new char[20000];
        Arrays.fill(big, 'x');
        server.send(new String(big).getBytes());
        server.send(new byte[0]);
        await("a long and an empty message", () -> clientEvents.got(new String(big)) && clientEvents.got(""));
    }

    @Test
    public void sendingToAnUnknownNodeReportsIt() {
        // Joining by the full loopback address works as well as joining by the short code.
        join("127.0.0.1");
        final Object[] failure = new Object[2];
        // Only id 1 is connected, so sending to ids 1 and 7 fails for 7. onFailure receives the
        // failed set {7} and every id it was sent to, [1, 7]. The await waits on failure[1]
        // because onSuccess would leave that slot null.
        server.send("x".getBytes(), new SendCallback() {
            @Override public void onSuccess(int... reached) {failure[0] = "success";}
            @Override public void onFailure(Set<Integer> failed, int... sentTo) {
                failure[0] = failed;
                failure[1] = sentTo;
            }
        }, 1, 7);
        await("failure", () -> failure[1] != null);
        assertEquals("[7]", failure[0].toString());
        assertArrayEquals(new int[] {1, 7}, (int[]) failure[1]);
    }

    @Test
    public void aDisconnectedClientIsReportedToBothSides() {
        join("1");
        // A server-side disconnect reports the client's id and name on the host and "stop" on the
        // client, and the server then counts as unconnected because it has no client left.
        server.disconnect(1);
        await("disconnect", () -> hostEvents.has("disconnect 1 ann") && clientEvents.has("stop"));
        assertTrue(!server.isConnected());
    }

    @Test
    public void aClientLeavingIsReportedToTheServer() {
        join("1");
        // When the client stops on its own side, the host still reports the disconnect with the
        // client's name.
        client.stop();
        await("leave", () -> hostEvents.has("disconnect 1 ann") && clientEvents.has("stop"));
    }

    @Test
    public void aBrokenLinkSuspendsAndTheClientResumesWithItsId() throws Exception {
        join("1");
        // Closing the link without a DISCONNECT makes the server suspend id 1 rather than drop it.
        // The client then reconnects and resumes under the same id, and messages flow again.
        Support.breakLink(server, 1);
        await("suspend", () -> hostEvents.has("suspend 1"));
        await("resume", () -> hostEvents.has("resume 1") && !server.isAnyoneSuspended()
                && clientEvents.has("resume 1"));
        assertEquals(1, client.getOwnId());
        client.send("back".getBytes());
        await("message after resume", () -> hostEvents.got("back"));
    }

    @Test
    public void aClientFindsTheHostByName() {
        // The listening server is stopped first, so a new server can open the same ports.
        // Support.stop waits until they are free. The new server is named in Cyrillic, and the
        // client passes that name instead of a code, so it finds the host by discovery.
        Support.stop(server);
        server = new ServerBuilder(hostEvents, Medium.WIFI).setName("Дурак").build();
        server.start();
        client = new ClientBuilder(clientEvents, Medium.WIFI, "Дурак").setName("ann").build();
        client.start();
        await("join by discovery", () -> hostEvents.has("connect 1 ann"));
    }

    @Test
    public void aLongerNameThatStartsWithTheHostsIsNotAnswered() {
        // "tablecloth" starts with the host's name "table", so this checks that discovery matches
        // the whole name. The client reports failure for WIFI, and the host never sees it connect.
        client = new ClientBuilder(clientEvents, Medium.WIFI, "tablecloth").setName("ann").build();
        client.start();
        await("discovery to fail", () -> clientEvents.has("fail [WIFI]"));
        assertTrue(!hostEvents.has("connect 1 ann"));
    }

    /**
     * ann gets 1 and bob gets 2, and each is told of the other. After bob leaves, id 2 is free
     * again, so cid also receives 2.
     */
    @Test
    public void theServerGivesTheFirstFreeIdAndTellsTheOthers() {
        join("1");
        Recorder second = new Recorder();
        Node bob = new ClientBuilder(second, Medium.WIFI, "1").setName("bob").setPostToMainThread().build();
        bob.start();
        await("bob", () -> clientEvents.has("connect 2 bob") && second.has("connect 1 ann"));
        assertEquals(2, bob.getOwnId());
        Support.stop(bob);
        await("bob leaves", () -> clientEvents.has("disconnect 2 bob"));
        Recorder third = new Recorder();
        Node cid = new ClientBuilder(third, Medium.WIFI, "1").setName("cid").build();
        cid.start();
        await("cid", () -> hostEvents.has("connect 2 cid"));
        Support.stop(cid);
    }

    /** One signal byte, then for all but PING and DISCONNECT a 4-byte length and the payload. */
    @Test
    public void aPeerSpeakingTheWireFormatIsUnderstood() throws Exception {
        // A bare socket that speaks the frame format by hand reaches the running server, as the
        // events the server then raises show.
        try (Socket socket = new Socket("127.0.0.1", 41234)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            Support.frame(socket, Signal.CONNECTING, "raw");
            String accept = null;
            // PING and DISCONNECT have no length or payload, so they are skipped. Every other
            // frame's length and payload are read in full, which keeps the stream aligned until
            // ACCEPT arrives.
            while (accept == null) {
                int signal = in.read();
                if (signal == 1 || signal == 2) // PING, DISCONNECT
                    continue;
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (signal == 3) // ACCEPT
                    accept = new String(payload);
            }
            // The ACCEPT payload includes id 1 paired with the name "raw" in the same # format
            // that Signal.createKeyValueList produces.
            assertEquals("0\n1#raw\n", accept);
            Support.frame(socket, Signal.CUSTOM_MESSAGE, "hello");
            await("message", () -> hostEvents.got("hello"));
            // A CUSTOM_MESSAGE frame with a length of -1 cannot be read, so the server treats the
            // link as broken and suspends node 1.
            out.write(Signal.CUSTOM_MESSAGE.ordinal());
            out.writeInt(-1);
            await("a bad length to break the link", () -> hostEvents.has("suspend 1"));
        }
        // Node 1 is still held as suspended, so this second raw peer joins as "odd" with id 2.
        try (Socket socket = new Socket("127.0.0.1", 41234)) {
            Support.frame(socket, Signal.CONNECTING, "odd");
            await("odd to join", () -> hostEvents.has("connect 2 odd"));
            // The SUSPENDED frame here carries "x" instead of a numeric id, so the server breaks
            // this link too and suspends 2.
            Support.frame(socket, Signal.SUSPENDED, "x");
            await("a malformed id to break the link", () -> hostEvents.has("suspend 2"));
        }
    }
}
