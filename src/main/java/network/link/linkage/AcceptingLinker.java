/*
 * Opens one accepting channeller per medium. Each link call then keeps one accept thread running
 * per channeller and returns a link for the first channel that arrives. open must run before link,
 * since it creates the thread array. Channels accepted beyond the first stay queued, and later
 * link calls hand them out.
 */
package network.link.linkage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import network.link.Channel;
import network.link.Channeller;
import network.link.Link;
import network.link.Linker;
import network.link.Mediator;
import network.link.Medium;
import network.link.networking.ChannellerFactory;
import network.link.platform.Platform;

/**
 * Keeps accepting contexts (channellers) opened for accepting.
 */
class AcceptingLinker implements Linker {

    private final List<Channeller> channellers = new ArrayList<Channeller>();
    /**
     * Filled by the accept threads and drained one channel per successful link call.
     */
    Queue<Channel> pendingChannels;
    private Thread[] threads;
    /**
     * Volatile so the spin loop in link sees a failure that an accept thread sets.
     */
    volatile boolean failedAccept;

    public AcceptingLinker(Set<Medium> media, String serviceName) {
        // create channellers for accepting
        for (Medium m : media) {
            channellers.add(ChannellerFactory.createAcceptor(m, serviceName));
        }
        pendingChannels = new ConcurrentLinkedQueue<>();
    }

    @Override
    public void open(Mediator mediator) {
        Map<Medium, IOException> exceptions = new LinkedHashMap<>();
        Map<Medium, String> listeningAddresses = new LinkedHashMap<>();
        // open/activate channellers
        Iterator<Channeller> it = channellers.iterator();
        while (it.hasNext()) {
            Channeller c = it.next();
            try {
                listeningAddresses.put(c.getMedium(), c.open());
            } catch (IOException e) {
                it.remove();
                exceptions.put(c.getMedium(), e);
                mediator.onError(e);
            }
        }
        // The thread array is sized to the channellers that survived opening, so the indexes used
        // in link line up; if none survived, the array is never created.
        if (!channellers.isEmpty()) {
            threads = new Thread[channellers.size()];
            mediator.onListen(listeningAddresses);
        } else {
            mediator.onFailStarting(exceptions);
        }
    }

    @Override
    public Link link(final Mediator mediator) {
        // Reset on each call so an earlier failure doesn't end this wait. Once any accept thread
        // fails, this call returns null even if a channel is queued, and that channel stays for
        // the next call.
        failedAccept = false;
        // accept all channels
        ListIterator<Channeller> it = channellers.listIterator();
        while (it.hasNext()) {
            channel(mediator, it.nextIndex(), it.next());
        }
        // wait for first successful accept
        while (!failedAccept && pendingChannels.isEmpty());
        // if no failure before (above), offer the first
        if (!failedAccept) {
            return new DefaultLink(pendingChannels.poll(), mediator);
        }
        // no channel-accept available
        return null;
    }

    private void channel(final Mediator mediator, int index, final Channeller channeller) {
        // A thread still blocked from an earlier call is kept, so each channeller has at most one
        // accept in flight.
        if (threads[index] == null || !threads[index].isAlive()) {
            threads[index] = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pendingChannels.offer(channeller.channel());
                    } catch (IOException ioe) {
                        mediator.onError(ioe);
                        failedAccept = true;
                    }
                }
            });
            threads[index].start();
        }
    }

    @Override
    public void close() {
        for (Channeller c : channellers) {
            try {
                c.close();
            } catch (IOException e) {
                Platform.log(e);
            }
        }
        // Channels accepted but not yet handed out are discarded.
        pendingChannels.clear();
    }

}
