package network.link.callback;

import java.util.Set;

/**
 * Coalesce a {@link SendCallback} into plain
 * methods that handle only the failure
 * and success of a sending request.
 *
 */
public abstract class SimpleSendCallback implements SendCallback {

    /**
     * Invoked if all target nodes received the sent data.
     */
    @Override
    public void onSuccess(int... reachedClients) {
        // The reached ids are dropped, and the call goes to the no-argument form.
        onSuccess();
    }

    /**
     * Invoked if the sent data didn't reach one or more client nodes.
     */
    @Override
    public void onFailure(Set<Integer> failedClients, int... sentTo) {
        // The failed set and target list are dropped, and the call goes to the no-argument form.
        onFailure();
    }

    /**
     * Invoked if the sent data reached all target clients.
     */
    public abstract void onSuccess();

    /**
     * Invoked if the sent data didn't reach one or more clients.
     */
    public abstract void onFailure();

}
