package network.link.callback;

import java.util.Set;

/**
 * An abstract class view of a {@link SendCallback}.
 * Catches only success events, ignoring failures.
 *
 */
public abstract class SuccessCallback implements SendCallback {

    /**
     * Failures are ignored, so subclasses only implement onSuccess.
     */
    @Override
    public void onFailure(Set<Integer> failedClients, int... sentTo) {
        // no-op
    }

}
