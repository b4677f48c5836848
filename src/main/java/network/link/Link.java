package network.link;

/**
 * One connection to a remote node: its lifecycle, the remote's id, and sending signal-tagged
 * messages with optional success and failure callbacks.
 */
public interface Link {

	void start();

	void stop();

	void disconnect();

	void setRemoteId(int id);

	int getRemoteId();

	int getTransferRating();

    void send(int signal, byte[] message, Runnable onSuccess, Runnable onFailure);

    void send(int signal, byte[] message);
}
