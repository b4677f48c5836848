/*
 * Client-side node that holds a single Link: link connects and announces the client, and all
 * sends, drop requests and disconnects go over that one link. When accepted, onAcceptedBy
 * reconciles the local peer map and suspended set with the received lists. The first peer bearing
 * this client's name gives the client its own id. If the client itself is suspended, it drops the
 * link and keeps reconnecting, waiting a fixed period after each failed start.
 */
package network.link;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import network.link.callback.SendCallback;
import network.link.linkage.Signal;
import network.link.platform.Values;

class Client extends AbstractNode {

    private Link link;

    protected Client(NodeBuilder builder) {
        super(builder);
    }

    @Override
    protected final void link() {
        Link link = connectAndLink();
        if (link != null) {
            this.link = link;
            link.start();
            // Announces with RESUMING when the client's own id is in the suspended set, else
            // CONNECTING; the payload is the client's name.
            if (isRunning())
                link.send((isSuspended(getOwnId()) ? Signal.RESUMING : Signal.CONNECTING).ordinal(), getOwnName().getBytes());
        }
    }

    @Override
    protected final void disconnectActiveLinks() {
        if (link != null)
            link.disconnect();
        else {
            // With no link, nothing will report the peers gone, so the maps are cleared here to
            // let stop's waiter thread finish.
            getNodeMap().clear();
            getSuspendedNodeSet().clear();
        }
    }

    @Override
    protected final void stopLeftoverLinks() {
        if (link != null) {
            link.stop();
            link = null;
        }
    }

    @Override
    protected final void sendDirectly(Signal signal, byte[] message, final SendCallback callback, int... nodes) {
        // The target ids are not used here; every message goes over the one link, and a failure
        // reaches the callback with a null argument.
        if (link != null) {
            link.send(signal.ordinal(), message, new Runnable() {

                @Override
                public void run() {
                    if (callback != null)
                        callback.onSuccess();
                }
            }, new Runnable() {

                @Override
                public void run() {
                    if (callback != null)
                        callback.onFailure(null);
                }
            });
        }
    }

    @Override
    public final void disconnect(int node) {
        // Sends a DROP request carrying the id as text rather than removing anything locally.
        if (link != null)
            link.send(Signal.DROP.ordinal(), String.valueOf(node).getBytes());
    }

    @Override
    public final void onAcceptedBy(Link link, Map<Integer, String> nodes, Set<Integer> suspendedNodes) {
        // Four passes: drop peers missing or renamed, resume those no longer suspended, add new or
        // renamed peers, suspend newly suspended ones. E.g. local {1:a,2:b} and received {1:a,3:c}
        // give onDisconnect(2), then onConnect(3,c).
        for (int node : getNodeMap().keySet()) {
            if (nodes.get(node) == null || !nodes.get(node).equals(getNodeMap().get(node)))
                onDisconnect(node);
        }
        for (int node : getSuspendedNodeSet()) {
            if (!suspendedNodes.contains(node) || !nodes.get(node).equals(getNodeMap().get(node)))
                onResume(node, link);
        }
        for (int node : nodes.keySet()) {
            if (getNodeMap().get(node) == null || !getNodeMap().get(node).equals(nodes.get(node)))
                onConnect(node, nodes.get(node), link);
        }
        for (int node : suspendedNodes) {
            if (!getSuspendedNodeSet().contains(node) || !nodes.get(node).equals(getNodeMap().get(node)))
                onSuspend(node);
        }
    }

    @Override
    public final void onConnect(int node, String name, Link from) {
        // The own id is taken from the first peer bearing this client's name while it is still
        // unassigned.
        if (getOwnId() == 0 && name.equals(getOwnName()))
            setOwnId(node);
        getNodeMap().put(Integer.valueOf(node), name);
        postConnect(node, name);
    }

    @Override
    public final void onDisconnect(int node) {
        String name = getName(node);
        // Id 0 or the client's own id means this client itself was dropped, so all state is
        // cleared and the node stops.
        if (node == 0 || node == getOwnId()) {
            getNodeMap().clear();
            getSuspendedNodeSet().clear();
            stop();
        } else {
            if (name != null) {
                getNodeMap().remove(Integer.valueOf(node));
                if (isSuspended(node))
                    getSuspendedNodeSet().remove(node);
                postDisconnect(node, name);
            }
        }
    }

    @Override
    public final void onSuspend(int node) {
        // 0 stands for this client.
        if (node == 0)
            node = getOwnId();
        if (!isSuspended(node)) {
            // Suspending itself clears the link reference so that link() below opens a fresh one.
            if (node == getOwnId())
                link = null;
            getSuspendedNodeSet().add(node);
            postSuspend(node);
        }
        // Runs even when the client is already suspended, which is how onFailStarting retries.
        if (node == getOwnId() && isRunning())
            link();
    }

    @Override
    public final void onResume(int node, Link from) {
        if (isSuspended(node)) {
            getSuspendedNodeSet().remove(node);
            postResume(node);
        }
    }

    @Override
    public final void onFailStarting(Map<Medium, IOException> exceptions) {
        // While suspended, a failed start is a failed reconnect: wait RECONNECTION_PERIOD and
        // retry through onSuspend; otherwise the base class closes and reports.
        if (isSuspended(getOwnId())) {
            if (isRunning()) {
                try {
                    Thread.sleep(Values.RECONNECTION_PERIOD);
                } catch (InterruptedException e) {
                    onError(e);
                }
                onSuspend(getOwnId());
            }
        } else
            super.onFailStarting(exceptions);
    }
}
