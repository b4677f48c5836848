package network.link;

import java.io.IOException;
import java.util.Map;

/**
 * Application callbacks for node events; AbstractNode delivers each one through post, so they run
 * on a platform thread or on a new thread.
 */
public interface Listener {

	void onListen(Map<Medium, String> addresses);

	void onConnect(int id, String name);

	void onDisconnect(int id, String name);

	void onSuspend(int id);

	void onResume(int id);

	void onReceive(int id, byte[] message);

	void onStopNode();

	void onFailStarting(Map<Medium, IOException> exceptions);

}
