package network.link.callback;

/**
 * An abstract class view of a {@link SendCallback}.
 * Catches only failures, ignoring success events.
 *
 */
public abstract class FailureCallback implements SendCallback {

    /**
     * Success is ignored, so subclasses only implement onFailure.
     */
    @Override
    public void onSuccess(int... reachedClients) {
        // no-op
    }

}
