package network.link;

/**
 * Opens a medium on behalf of a mediator and produces Links from it; close releases it.
 */
public interface Linker {

	void open(Mediator mediator);

	void close();

	Link link(Mediator mediator);

}
