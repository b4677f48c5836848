package network.link;

/**
 * Lets the application decide whether a node may join and whether a drop request is honoured.
 */
public interface ConnectionPolicy {

	boolean acceptNode(int fromId, String name);

	boolean keepNode(int ownId, int byId);
}
