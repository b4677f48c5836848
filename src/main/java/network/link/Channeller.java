package network.link;

import java.io.IOException;

/**
 * Opens one Medium and hands out Channels over it. open, channel and close can fail with IOException.
 */
public interface Channeller {

    Medium getMedium();

    void close() throws IOException;

    String open() throws IOException;

    Channel channel() throws IOException;
}
