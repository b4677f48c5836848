package network.link;

import network.link.callback.SendCallback;

/**
 * Public face of a node: identity lookups, state queries, start and stop, sending to given node
 * ids, and dropping a node; AbstractNode implements it.
 */
public interface Node {

    String getOwnName();

    int getOwnId();

    String getName(int id);

    int getId(String name);

    boolean isRunning();

    boolean isConnected();

    boolean isAnyoneSuspended();

    boolean isSuspended(int id);

    void start();

    void stop();

    void send(byte[] message, int... nodes);

    void send(byte[] message, SendCallback callback, int... nodes);

    void disconnect(int node);
}
