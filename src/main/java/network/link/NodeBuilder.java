package network.link;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import network.link.platform.Platform;
import network.link.platform.Values;

/**
 * An abstract {@link Node} builder.
 *
 */
public abstract class NodeBuilder {

    private Listener listener;
    /**
     * Insertion order is kept, and adding the same medium twice has no extra effect.
     */
    private Set<Medium> listeningMedia = new LinkedHashSet<Medium>();
    private boolean allowDiscovery = true;
    private ConnectionPolicy connectionPolicy = null;
    /**
     * One identifier per medium. Adding a medium again replaces its identifier, and insertion
     * order is kept.
     */
    private Map<Medium, String> connectionMedia = new LinkedHashMap<>();
    private String name = null;
    /**
     * False by default, which means background delivery.
     */
    private boolean postToMainThread = false;

    /**
     * The platform check runs before any state is set. A random UUID gives every node a non-empty
     * name even if setName is never called or only gets blank input.
     */
    protected NodeBuilder(Listener listener) {
        Platform.assertPrepared();
        this.listener = listener;
        this.name = UUID.randomUUID().toString();
    }

    Listener getListener() {
        return listener;
    }

    /**
     * Returns this builder's own set, so changes made through it affect the builder.
     */
    Set<Medium> getListeningMedia() {
        return listeningMedia;
    }

    /**
     * Adds a medium through which this node will receive connections.
     *
     * @throws NullPointerException
     *      If the given medium is {@code null}.
     */
    public NodeBuilder addListeningMedium(Medium medium) {
        if (medium == null) {
            throw new NullPointerException();
        }
        listeningMedia.add(medium);
        return this;
    }

    /**
     * Removes a medium listener.
     *
     * @throws NullPointerException
     *      If the given medium is {@code null}.
     */
    public NodeBuilder removeListeningMedium(Medium medium) {
        if (medium == null) {
            throw new NullPointerException();
        }
        listeningMedia.remove(medium);
        return this;
    }

    Map<Medium, String> getConnectionMedia() {
        return connectionMedia;
    }

    /**
     * Adds a medium through which this node will establish a connection,
     * as well as the given identifier for the end-point device.
     * <p>
     * If a technology-sensible condition fails (e.g. an invalid identifier),
     * an {@code IllegalArgumentException} is thrown.
     *
     * @see Medium#isValidAddress(String)
     *
     * @throws IllegalArgumentException
     *      If the given identifier is invalid for the given medium.
     */
    public NodeBuilder addConnectionMedium(Medium medium, String identifier) {
        // A null medium fails here with a NullPointerException, before the map is touched.
        if (!medium.isValidAddress(identifier)) {
            throw new IllegalArgumentException(identifier+Values.ERROR_INVALID_DEVICE_IDENTIFIER+medium.toString());
        }
        connectionMedia.put(medium, identifier);
        return this;
    }

    /**
     * Removes a medium through which this node would establish a connection.
     *
     * @see #addConnectionMedium(Medium, String)
     *
     * @throws NullPointerException
     *      If the given medium is {@code null}.
     */
    public NodeBuilder removeConnectionMedium(Medium medium) {
        if (medium == null) {
            throw new NullPointerException();
        }
        connectionMedia.remove(medium);
        return this;
    }

    String getName() {
        return name;
    }

    /**
     * Sets the node's identifier.
     *
     * @param name
     *      The name of the node to be created. No effect for {@code null} values.
     */
    public NodeBuilder setName(String name) {
        String trimmed;
        // Null or whitespace-only input leaves the current name unchanged.
        if (name != null && (trimmed = name.trim()).length() > 0) {
            // '#' becomes a newline, then all CR, LF and tab characters are removed. For example "
            // a#b\tc " becomes "abc". This keeps a name on one line, which the "id\nname" payload
            // in Server relies on.
            this.name = trimmed.replace('#', '\n').replaceAll("[\\r\\n\\t]", "");
        }
        return this;
    }

    ConnectionPolicy getConnectionPolicy() {
        return connectionPolicy;
    }

    /**
     * Sets the connection-policy for the {@code Node} to be built.
     */
    public NodeBuilder setConnectionPolicy(ConnectionPolicy connectionPolicy) {
        this.connectionPolicy = connectionPolicy;
        return this;
    }

    boolean allowDiscovery() {
        return allowDiscovery;
    }

    /**
     * Prevents or hides the node's nearby nodes
     * from being discovered.
     *
     * @see #setAllowDiscovery
     */
    public NodeBuilder setPreventDiscovery() {
        this.allowDiscovery = false;
        return this;
    }

    /**
     * Allows nearby nodes to be discovered.
     * {@code Set to TRUE by default}
     * @see #setPreventDiscovery
     */
    public NodeBuilder setAllowDiscovery() {
        this.allowDiscovery = true;
        return this;
    }

    boolean postToMainThread() {
        return postToMainThread;
    }

    public NodeBuilder setPostToMainThread() {
        this.postToMainThread = true;
        return this;
    }

    public NodeBuilder setPostToBackgroundThread() {
        this.postToMainThread = false;
        return this;
    }

    /**
     * Returns the built {@code Node} object.
     */
    public abstract Node build();

}
