package network.link.callback;

public abstract class SimpleSuccessCallback extends SuccessCallback {

    /**
     * The reached ids are dropped, and the call goes to the no-argument form.
     */
    @Override
    public void onSuccess(int... reachedClients) {
        onSuccess();
    }

    /**
     * Invoked if all target nodes received the sent data.
     */
    public abstract void onSuccess();

}
