/*
 * Runs a network node on its own thread. run opens the connecting and accepting linkers, lets the
 * subclass link, spins until the node is neither running nor holding any known peer, and then
 * closes. Subclasses share the peer map (id to name), the set of suspended ids and the node's own
 * id, where 0 means none is assigned. Linkers report back through the Mediator callbacks, and
 * every application event goes through post to the Listener. Subclasses supply linking, sending
 * and the two shutdown steps that stop calls in a fixed order.
 */
package network.link;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import network.link.callback.SendCallback;
import network.link.linkage.LinkerFactory;
import network.link.linkage.Signal;
import network.link.platform.Platform;

abstract class AbstractNode implements Runnable, Mediator, Node {

    private final Linker connectingLinker;
    private final Linker acceptingLinker;
    private final String name;
    private final boolean postToMainThread;
    private int id = 0;
    private final ConnectionPolicy connectionPolicy;
    /**
     * Peer ids mapped to names; isConnected is true exactly when this map is non-empty.
     */
    private final Map<Integer, String> nodes = new ConcurrentHashMap<>(8, 0.75f, 4);
    private final Set<Integer> suspendedNodes = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>(8, 0.75F, 4));
    final Listener listener;
    private Thread thread;

    protected AbstractNode(NodeBuilder builder) {
        name = builder.getName();
        connectionPolicy = builder.getConnectionPolicy();
        // The node's name is handed to the accepting linker only when discovery is allowed,
        // otherwise null.
        acceptingLinker = LinkerFactory.createAcceptingLinker(builder.getListeningMedia(), builder.allowDiscovery() ? name : null);
        connectingLinker = LinkerFactory.createConnectingLinker(builder.getConnectionMedia());
        listener = builder.getListener();
        postToMainThread = builder.postToMainThread();
    }

    @Override
    public final void run() {
        open();
        // close interrupts this thread, so if the node was closed during open, isRunning is false
        // and linking is skipped.
        if (isRunning()) {
            link();
            // Busy-waits; the loop ends only after close or stop has interrupted the thread and
            // the peer map is empty.
            while (isRunning() || isConnected()) {
                //Keep node open
            }
        }
        close();
    }

    private void open() {
        if (connectingLinker != null)
            connectingLinker.open(this);
        if (acceptingLinker != null)
            acceptingLinker.open(this);
    }

    private void close() {
        // Interrupting the node thread is what turns isRunning false, which ends run's loop and
        // silences the guarded post methods.
        thread.interrupt();
        if (connectingLinker != null)
            connectingLinker.close();
        if (acceptingLinker != null)
            acceptingLinker.close();
    }

    protected final Link acceptAndLink() {
        return acceptingLinker.link(this);
    }

    protected final Link connectAndLink() {
        return connectingLinker.link(this);
    }

    protected final void accept(Link link) {
        // Payload has three newline-separated parts: own id, the peer map as a key-value list,
        // then the suspended ids as a value list.
        link.send(Signal.ACCEPT.ordinal(), (getOwnId() + "\n" + Signal.createKeyValueList(getNodeMap()) + "\n" + Signal.createValueList(getSuspendedNodeSet())).getBytes());
    }

    protected abstract void link();

    @Override
    public final synchronized void start() {
        // Synchronized and guarded so a second start while the thread lives does nothing; once the
        // thread has died, a new one is made.
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(this);
            thread.start();
        }
    }

    @Override
    public final synchronized void stop() {
        if (isRunning()) {
            // Order matters: close first so isRunning turns false and events stop being posted,
            // then ask links to disconnect, then stop whatever links remain.
            close();
            disconnectActiveLinks();
            stopLeftoverLinks();
            //Waits until all nodes are gone, then reports the stop
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Spins until the subclass empties the peer map, then resets the id to 0 and
                    // posts onStopNode without the running check, since the node is no longer
                    // running.
                    while (isConnected()) {
                        //Wait for disconnect
                    }
                    setOwnId(0);
                    postDisconnect();
                }
            }).start();
        }
    }

    protected abstract void disconnectActiveLinks();

    protected abstract void stopLeftoverLinks();

    @Override
    public final boolean isRunning() {
        // An interrupted thread counts as not running, which lets close stop the node before its
        // thread exits.
        return thread != null && thread.isAlive() && !thread.isInterrupted();
    }

    @Override
    public final boolean isConnected() {
        return getNodeMap().size() > 0;
    }

    @Override
    public final boolean isAnyoneSuspended() {
        return getSuspendedNodeSet().size() > 0;
    }

    @Override
    public final boolean isSuspended(int id) {
        return getSuspendedNodeSet().contains(id);
    }

    @Override
    public final int getOwnId() {
        return id;
    }

    protected final void setOwnId(int id) {
        this.id = id;
    }

    @Override
    public final String getOwnName() {
        return name;
    }

    protected final ConnectionPolicy getConnectionPolicy() {
        return connectionPolicy;
    }

    @Override
    public final String getName(int node) {
        if (node == getOwnId())
            return getOwnName();
        return getNodeMap().get(node);
    }

    @Override
    public final int getId(String name) {
        // Linear scan that returns the first id carrying that name, or 0 when none matches; the
        // node's own name is not checked here.
        for (int id : getNodeMap().keySet())
            if (getNodeMap().get(id).equals(name))
                return id;
        return 0;
    }

    protected final Map<Integer, String> getNodeMap() {
        return nodes;
    }

    protected final Set<Integer> getSuspendedNodeSet() {
        return suspendedNodes;
    }

    protected final int[] getNodes() {
        int[] array = new int[getNodeMap().size()];
        int counter = 0;
        for (int id : getNodeMap().keySet()) {
            array[counter] = id;
            counter++;
        }
        return array;
    }

    @Override
    public final void send(byte[] message, int... nodes) {
        send(message, null, nodes);
    }

    @Override
    public final void send(byte[] message, final SendCallback callback, int... nodes) {
        // Unless the node is running and has at least one peer, the message is dropped and the
        // callback is never invoked.
        if (isRunning() && isConnected())
            sendDirectly(Signal.CUSTOM_MESSAGE, message, callback, nodes);
    }

    protected abstract void sendDirectly(Signal signal, byte[] message, SendCallback callback, int... nodes);

    protected final int getFirstFreeId() {
        // Returns the lowest gap in 1..size, else size+1. With ids {1,2,4} the size is 3 and i=3
        // is missing, so 3; with {1,2,3} the result is 4; an empty map gives 1.
        for (int i = 1; i <= getNodeMap().size(); i++)
            if (getNodeMap().get(i) == null)
                return i;
        return getNodeMap().size() + 1;
    }

    @Override
    public final void onListen(Map<Medium, String> addresses) {
        postListen(addresses);
    }

    @Override
    public void onRequestDrop(int id, int node) {
        // Without a policy the node is kept; with one, id is disconnected only when keepNode
        // returns false.
        if (getConnectionPolicy() == null || getConnectionPolicy().keepNode(id, node)) {
        } else
            disconnect(id);
    }

    @Override
    public void onReceive(int id, byte[] message) {
        postMessage(id, message);
    }

    @Override
    public void onFailStarting(Map<Medium, IOException> exceptions) {
        // Reported only while still running with no peers, so a failure after peers are known is
        // ignored.
        if (isRunning() && !isConnected()) {
            close();
            postFailStarting(exceptions);
        }
    }

    @Override
    public void onError(Exception e) {
        Platform.log(e);
    }

    /**
     * This and the post methods up to postMessage do nothing once the node is not running;
     * postDisconnect() and postFailStarting post unconditionally.
     */
    protected final void postListen(final Map<Medium, String> addresses) {
        if (isRunning()) {
            post(new Runnable() {

                @Override
                public void run() {
                    listener.onListen(addresses);
                }
            });
        }
    }

    protected final void postConnect(final int node, final String name) {
        if (isRunning()) {
            post(new Runnable() {

                @Override
                public void run() {
                    listener.onConnect(node, name);
                }
            });
        }
    }

    protected final void postDisconnect(final int node, final String name) {
        if (isRunning()) {
            post(new Runnable() {

                @Override
                public void run() {
                    listener.onDisconnect(node, name);
                }
            });
        }
    }

    protected final void postSuspend(final int node) {
        if (isRunning()) {
            post(new Runnable() {

                @Override
                public void run() {
                    listener.onSuspend(node);
                }
            });
        }
    }

    protected final void postResume(final int node) {
        if (isRunning()) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onResume(node);
                }
            });
        }
    }

    protected final void postMessage(final int node, final byte[] b) {
        if (isRunning()) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onReceive(node, b);
                }
            });
        }
    }

    protected final void postDisconnect() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onStopNode();
            }
        });
    }

    protected final void postFailStarting(final Map<Medium, IOException> exceptions) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onFailStarting(exceptions);
            }
        });
    }

    protected final void post(Runnable r) {
        // When main-thread posting is off, or Platform.runOnThread returns false, the task runs on
        // a new thread instead.
        if (!postToMainThread || !Platform.runOnThread(r))
            new Thread(r).start();
    }
}
