package network.link;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Exposes one connection's input and output streams, a keepalive flag and a transfer rating.
 */
public interface Channel {

	boolean keepalive();

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	int getTransferRating();

}
