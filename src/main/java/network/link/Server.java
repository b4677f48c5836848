/*
 * Runs the accepting side of the network, where every other node connects to this one. The link
 * loop accepts raw links and holds them as pending until the remote side identifies itself.
 * onConnect then assigns an id, records the link and broadcasts CONNECTED, while onSuspend,
 * onResume and onDisconnect update the same link map, node map and suspended set and broadcast the
 * change. sendDirectly is the one send path for both these broadcasts and callback-tracked sends.
 */
package network.link;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import network.link.callback.SendCallback;
import network.link.linkage.Signal;

class Server extends AbstractNode {

    /**
     * Active links keyed by the id this server assigned. Suspended ids have no entry here, so
     * sends to them count as unavailable.
     */
    private final Map<Integer, Link> links = new ConcurrentHashMap<>(8, 0.75f, 4);
    /**
     * Links that have been accepted but have not yet completed onConnect or onResume;
     * stopLeftoverLinks stops whatever remains.
     */
    private final Set<Link> pendingLinks = Collections.newSetFromMap(new ConcurrentHashMap<Link, Boolean>());

    protected Server(NodeBuilder builder) {
        super(builder);
    }

    /**
     * A null result from acceptAndLink is skipped and the loop tries again until the node stops
     * running.
     */
    protected final void link() {
        while (isRunning()) {
            Link pending = acceptAndLink();
            if (pending != null) {
                pendingLinks.add(pending);
                pending.start();
            }
        }
    }

    /**
     * Each id is removed from the node map through the iterator; suspended ids have no link to
     * disconnect, so they are only dropped from the suspended set at the end.
     */
    protected final void disconnectActiveLinks() {
        Iterator<Integer> it = getNodeMap().keySet().iterator();
        while (it.hasNext()) {
            int id = it.next();
            if (!isSuspended(id)) {
                disconnect(id);
            }
            it.remove();
        }
        getSuspendedNodeSet().clear();
    }

    protected final void stopLeftoverLinks() {
        for (Link l : pendingLinks) {
            l.stop();
        }
        pendingLinks.clear();
    }

    protected final void sendDirectly(Signal signal, final byte[] bytes, final SendCallback callback, int... clients) {
        // With no explicit clients the send goes to every id from getNodes, e.g. nodes {1,2,3}
        // yields three targets.
        final int[] to = (clients.length > 0 ? clients : getNodes());

        // Without a callback, ids that have no active link, whether suspended or unknown, are
        // skipped silently.
        if (callback == null) {
            for (int id : to) {
                Link l = links.get(id);
                if (l != null) {
                    l.send(signal.ordinal(), bytes);
                }
            }
        } else {
            // loop-over to initiate each sending
            final int[] waiting = new int[] { to.length };
            // waiting is a one-element array so the anonymous runnables can decrement it, and both
            // runnables lock on it.
            final LinkedHashSet<Integer> unavailable = new LinkedHashSet<Integer>();
            final Runnable onSent = new Runnable() {
                @Override
                public void run() {
                    synchronized (waiting) {
                        waiting[0]--;
                    }
                }
            };
            for (int i : to) {
                final int client = i;
                Runnable onUnavailable = new Runnable() {
                    @Override
                    public void run() {
                        synchronized (waiting) {
                            unavailable.add(client);
                            waiting[0]--;
                        }
                    }
                };
                Link l = links.get(client);
                if (l != null) {
                    l.send(signal.ordinal(), bytes, onSent, onUnavailable);
                } else {
                    // A missing link fails at once, e.g. with to={1,2} and node 2 suspended,
                    // waiting drops 2→1 here and 1→0 when link 1 reports sent, giving
                    // onFailure({2}, 1, 2).
                    onUnavailable.run();
                }
            }
            // This thread spins until every target has reported or the node stops; if the node
            // stops first, no callback is invoked.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // wait
                    while (waiting[0] > 0 && isRunning());
                    // notify
                    if (isRunning()) {
                        if (unavailable.isEmpty()) {
                            callback.onSuccess(to);
                        } else {
                            callback.onFailure(unavailable, to);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * A suspended node has no link, so it goes straight to onDisconnect, which removes it and
     * broadcasts.
     */
    public final void disconnect(int id) {
        if (isSuspended(id)) {
            onDisconnect(id);
        } else {
            Link l = links.get(id);
            if (l != null) {
                l.disconnect();
            }
        }
    }

    /**
     * Only fresh nodes (tempId ≤ 0) are admitted, and a null policy accepts all. The id and
     * node-map entry are set before the CONNECTED broadcast of "id\nname", e.g. "3\nalpha". Any
     * rejection stops the link.
     */
    public final synchronized void onConnect(int tempId, String name, Link link) {
        if (tempId <= 0 && isRunning() &&
                (getConnectionPolicy() == null || getConnectionPolicy().acceptNode(tempId, name))) {
            int newId = getFirstFreeId();
            link.setRemoteId(newId);
            links.put(newId, link);
            pendingLinks.remove(link);
            // add new node
            getNodeMap().put(newId, name);
            // new node: send update to all actives
            sendDirectly(Signal.CONNECTED, (newId+"\n"+name).getBytes(), null);
            // start the link
            accept(link);
            // post
            postConnect(newId, name);
        } else {
            link.stop();
        }
    }

    /**
     * The name is read before removal; a null name means the id was unknown, so nothing is
     * broadcast or posted, though removal still happens.
     */
    public final synchronized void onDisconnect(int id) {
        String name = getName(id);
        links.remove(id);
        getNodeMap().remove(id);
        if (isSuspended(id)) {
            getSuspendedNodeSet().remove(id);
        }
        if (isRunning() && name != null) { // node running & client was known
            // send update to all actives
            sendDirectly(Signal.DISCONNECTED, String.valueOf(id).getBytes(), null);
            // post
            postDisconnect(id, name);
        }
    }

    /**
     * The link is dropped but the node-map entry stays, so the name survives until resume or
     * disconnect.
     */
    public final void onSuspend(int id) {
        if (id > 0 && getName(id) != null) {
            links.remove(id);
            getSuspendedNodeSet().add(id);

            // notify others
            sendDirectly(Signal.SUSPENDED, String.valueOf(id).getBytes(), null);
            // post
            postSuspend(id);
        }
    }

    /**
     * Only a suspended id can resume, and the new link takes over that same id; otherwise the link
     * is stopped.
     */
    public final void onResume(int id, Link link) {
        if (isSuspended(id)) {
            link.setRemoteId(id);
            links.put(id, link);
            pendingLinks.remove(link);
            getSuspendedNodeSet().remove(id);

            // notify others
            sendDirectly(Signal.RESUMED, String.valueOf(id).getBytes(), null);
            // start the link
            accept(link);
            // post
            postResume(id);
        } else {
            link.stop();
        }
    }

    public final void onAcceptedBy(Link link, Map<Integer, String> nodeMap, Set<Integer> suspendedSet) {
        // ignore
    }

}
