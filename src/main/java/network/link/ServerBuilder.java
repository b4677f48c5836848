/*
 * Builds a Server that only listens on the medium given to its constructor, and ignores any
 * connection media.
 */
package network.link;

public class ServerBuilder extends NodeBuilder {

    /**
     * addListeningMedium throws NullPointerException when the medium is null.
     */
    public ServerBuilder(Listener listener, Medium acceptingMedium) {
        super(listener);
        addListeningMedium(acceptingMedium);
    }

    @Override
    public final Node build() {
        return new Server(this);
    }

    /**
     * No function in this context.
     */
    @Override
    public final NodeBuilder addConnectionMedium(Medium medium, String address) {
        // do nothing
        return this;
    }

}
