/*
 * Builds a Client with one connection medium and node code; listening media and connection
 * policies are ignored, as those overrides return this without storing anything.
 */
package network.link;

public class ClientBuilder extends NodeBuilder {

    public ClientBuilder(Listener listener, Medium connectionMedium, String nodeCode) {
        super(listener);
        addConnectionMedium(connectionMedium, nodeCode);
    }

    @Override
    public final NodeBuilder addListeningMedium(Medium medium) {
        return this;
    }

    @Override
    public final NodeBuilder setConnectionPolicy(ConnectionPolicy policy) {
        return this;
    }

    @Override
    public final Node build() {
        return new Client(this);
    }
}
