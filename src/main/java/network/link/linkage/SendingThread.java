/*
 * Writes one frame to a link on its own thread: the signal as one byte, then, only when a message
 * is given, a four-byte length and the bytes. The whole frame is written under the output stream's
 * lock, so frames from concurrent sends do not interleave. After the flush it clears the link's
 * output timer and runs the success callback; on an IOException it reports the error, closes the
 * link and runs the failure callback.
 */
package network.link.linkage;

import java.io.IOException;

class SendingThread implements Runnable {

    final DefaultLink link;
    private int signalType;
    private byte[] message;
    private Runnable onSuccess;
    private Runnable onFailure;

    SendingThread(DefaultLink link, int signalType, byte[] message, Runnable onSuccess, Runnable onFailure) {
        this.link = link;
        this.signalType = signalType;
        this.message = message;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    @Override
    public void run() {
        if (link.output == null) {
            /*
             * Link has not been started
             */
            return;
        }

        try {
            synchronized (link.output) {
                link.output.write(signalType);

                if (message != null) {
                    link.output.writeInt(message.length);
                    link.output.write(message);
                }

                link.output.flush();
            }

            link.timeMsSinceLastOutput = 0;

            /*
             * Run success callback
             */
            if (onSuccess != null) {
                onSuccess.run();
            }

        } catch (IOException e) {
            link.getMediator().onError(e);
            link.close();
            /*
             * Run fail callback
             */
            if (onFailure != null) {
                onFailure.run();
            }

        }
    }
}
