package network.link.callback;

import java.util.Set;

public abstract class SimpleFailureCallback extends FailureCallback {

    /**
     * The failed set and target list are dropped, and the call goes to the no-argument form.
     */
    @Override
    public void onFailure(Set<Integer> failedClients, int... sentTo) {
        onFailure();
    }

    /**
     * Invoked for failure on one or more of the client-nodes.
     */
    public abstract void onFailure();

}
