package network.link.callback;

import java.util.Set;

/**
 * Interface definition for a callback to be invoked
 * on either send-success or send-failure.
 *
 */
public interface SendCallback {

    /**
     * Invoked if all target nodes
     * {@code reachedClients} received the sent data.
     *
     * @param reachedClients
     *      The set of nodes reached.
     */
    void onSuccess(int... reachedClients);

    /**
     * Invoked for failure on one or more of the client-nodes.
     *
     * @param failedClients
     *      All connected failed/unavailable clients
     * @param sentTo
     *      The set of clients the data was sent to
     */
    void onFailure(Set<Integer> failedClients, int... sentTo);

}
