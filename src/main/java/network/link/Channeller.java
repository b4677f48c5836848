package network.link;

import java.io.IOException;

/**
 * Opens one Medium and hands out Channels over it. open and channel can fail with IOException.
 */
public interface Channeller {

    Medium getMedium();

    void close();

    String open() throws IOException;

    Channel channel() throws IOException;
}
