package network.link;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * Callbacks through which links and linkers report into a node: joins, drops, suspensions,
 * received bytes, the accept payload, drop requests, listening addresses, errors and startup
 * failures; AbstractNode and Client implement them.
 */
public interface Mediator {

	int getId(String name);

	void onConnect(int id, String name, Link from);

	void onDisconnect(int id);

	void onSuspend(int id);

	void onResume(int id, Link from);

	void onReceive(int id, byte[] bytes);

	void onAcceptedBy(Link from, Map<Integer, String> nodes, Set<Integer> suspendedNodes);

	void onError(Exception e);

	void onListen(Map<Medium, String> addresses);

	void onFailStarting(Map<Medium, IOException> exceptions);

	void onRequestDrop(int id, int node);

}
