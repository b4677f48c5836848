/*
 * Opens one connecting channeller per medium and address pair; link then tries them in insertion
 * order and wraps the first channel that connects. A channeller that fails to open is removed.
 * Failures while linking are reported and recorded, and if none connects, all collected exceptions
 * go to onFailStarting.
 */
package network.link.linkage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.link.Channel;
import network.link.Channeller;
import network.link.Link;
import network.link.Linker;
import network.link.Mediator;
import network.link.Medium;
import network.link.networking.ChannellerFactory;
import network.link.platform.Platform;

class ConnectingLinker implements Linker {

    private final List<Channeller> channellers = new ArrayList<Channeller>();
    /**
     * Created in open, so open must precede link. It holds both open-time and connect-time
     * failures.
     */
    private Map<Medium, IOException> exceptions;

    public ConnectingLinker(Map<Medium, String> metaMedia) {
        for (Medium m : metaMedia.keySet()) {
            channellers.add(ChannellerFactory.createConnector(m, metaMedia.get(m)));
        }
    }

    @Override
    public void open(Mediator mediator) {
        exceptions = new LinkedHashMap<Medium, IOException>();
        // activate channellers
        Iterator<Channeller> it = channellers.iterator();
        while (it.hasNext()) {
            Channeller c = it.next();
            try {
                c.open();
            } catch (IOException e) {
                it.remove();
                exceptions.put(c.getMedium(), e);
                mediator.onError(e);
            }
        }
    }

    @Override
    public Link link(final Mediator mediator) {
        // connect via any of the channellers
        Channel channel = null;
        for (Channeller c : channellers) {
            try {
                channel = c.channel();
                // The first success ends the loop, so later channellers are not tried.
                break;
            } catch (IOException e) {
                exceptions.put(c.getMedium(), e);
                mediator.onError(e);
            }
        }
        if (channel != null) {
            return new DefaultLink(channel, mediator);
        } else {
            // Also reached when no channeller survived open, e.g. both of two media failing leaves
            // two entries here.
            mediator.onFailStarting(exceptions);
            return null;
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
    }

}
