/*
 * Wraps a Channel's byte streams as a link to one neighbour: start opens the streams and starts a
 * reader thread running run, plus a keep-alive thread when the channel asks for one. Each incoming
 * frame is one signal byte (a Signal ordinal). Signals other than PING and DISCONNECT are followed
 * by a four-byte length and that many payload bytes. Custom messages go raw to the mediator and
 * all others are parsed as text in handleEvent. Each send runs on a new SendingThread, and the
 * stream and timer fields are shared with those threads and the keep-alive thread.
 */
package network.link.linkage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import network.link.Channel;
import network.link.Link;
import network.link.Mediator;
import network.link.platform.Platform;
import network.link.platform.Values;

/**
 * A concrete implementation of a basic CommChannel for transferring data between neighboured devices.
 */
class DefaultLink implements Runnable, Link {

    private final Mediator localNode;

    /**
     * Starts at 0 and changes when an ACCEPT arrives or setRemoteId is called; the callbacks made
     * in stop use whatever value it holds at that moment.
     */
    private int remoteId;

    private final Channel channel;

    private final Thread thread;

    /**
     * Stays null until start succeeds; start treats a non-null stream as already started.
     */
    private DataInputStream input;

    /**
     * Package-visible so SendingThread can write to it and lock on it; while it is null,
     * SendingThread sends nothing.
     */
    DataOutputStream output;

    /**
     * Wall-clock time of the keep-alive loop's last pass, used to measure the time between passes.
     */
    long lastSystemTimeMs;

    /**
     * Reset to 0 by the reader on every signal and raised by the keep-alive loop; passing the ping
     * threshold closes the link.
     */
    long timeMsSinceLastInput;

    /**
     * Reset to 0 by SendingThread after every flush; passing the ping period makes the keep-alive
     * loop send a PING.
     */
    long timeMsSinceLastOutput;

    private final Thread keepAliveThread;

    /**
     * Only builds the threads, and nothing runs until start; keepAliveThread stays null without
     * keepalive, so each use of it checks channel.keepalive() first.
     */
    protected DefaultLink(Channel channel, Mediator mediator) {
        this.localNode = mediator;

        this.remoteId = 0;
        this.channel = channel;
        thread = new Thread(this);

        if (channel.keepalive()) {
            keepAliveThread = new Thread(new KeepAliveThread(this));
        } else {
            keepAliveThread = null;
        }
    }


    @Override
    public final void run() {
        try {
            while (true) {
                // Returns one unsigned byte, 0 to 255, or -1 at end of stream.
                int signalIndex = input.read();

                // Suspends the link if stop has not run yet, then throws so the catch reports the
                // error; the catch's second stop does nothing because the reader thread is already
                // interrupted.
                if (signalIndex < 0) {
                    if (isRunning()) {
                        stop(StopType.POST_SUSPEND);
                    }
                    throw new IOException(Values.EXCEPTION_END_OF_STREAM);
                }

                // Any received byte counts as activity for the keep-alive timeout.
                timeMsSinceLastInput = 0;

                Signal receivedSymbol = null;
                // Only the eleven ordinals 0 to 10 are known; a byte such as 200 is reported and
                // treated as PING, so no length is read and the next byte is taken as a new
                // signal.
                if (signalIndex < Signal.values().length) {
                    receivedSymbol = Signal.values()[signalIndex];
                } else {
                    getMediator().onError(new IOException(Values.EXCEPTION_TRANSMISSION_ERROR + signalIndex));
                    receivedSymbol = Signal.PING;
                }

                byte[] message = null;

                /*
                 * Read a possible message related to the received signal
                 */
                switch (receivedSymbol) {
                    case PING:
                    case DISCONNECT:
                        break;
                    // Every signal here must carry a length, so its sender has to pass a non-null
                    // message, because SendingThread writes the length only when a message is
                    // given.
                    default:

                        /*
                         * Read the message
                         */
                        int numOfBytesToRead = input.readInt();

                        message = readMessage(input, numOfBytesToRead);
                }

                /*
                 * Handle the received message
                 */
                if (receivedSymbol == Signal.CUSTOM_MESSAGE) {
                    getMediator().onReceive(getRemoteId(), message); // message is not null

                } else {
                    // Decodes the payload with the platform default charset.
                    handleEvent(receivedSymbol, (message != null) ? new String(message) : null);
                }
            }
        } catch (Exception e) {
            // An IOException, or any other failure such as a malformed id, breaks the link.
            getMediator().onError(e);
            stop(StopType.POST_SUSPEND);
        }
    }

    /**
     * Reads exactly length bytes in chunks of at most 8192, because read may return fewer bytes
     * than asked for; for example, 20000 takes at least three reads of 8192, 8192 and 3616.
     * Capping the chunk keeps a large announced length from being allocated at once. A negative
     * length is rejected, a stream that ends early throws EOFException, and 0 gives an empty
     * array.
     */
    private static byte[] readMessage(DataInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("An invalid message length was received: " + length);
        }
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int count = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (count < 0) {
                throw new EOFException();
            }
            buffer.write(chunk, 0, count);
            remaining -= count;
        }
        return buffer.toByteArray();
    }

    /**
     * Text signals other than PING, DISCONNECT, CONNECTING and RESUMING expect the remote system
     * id as a decimal on the first line. For example, CONNECTED with "7\nabc" reports id 7 with
     * info "abc". An empty first line ignores the signal. A non-numeric id, or a missing line the
     * signal needs, throws, and run's catch turns that into a suspend.
     */
    private void handleEvent(Signal signal, String fullMessage) {
        if (fullMessage != null) {
            Platform.log("Received " + signal.name() + " from " + getRemoteId() + ":\n" + fullMessage);
        }

        switch (signal) {
            case PING:
                break;
            case DISCONNECT:
                stop(StopType.POST_DISCONNECT);
                break;
            case CONNECTING:
                // CONNECTING and RESUMING pass the whole text to the mediator's getId rather than
                // parsing a first line.
                getMediator().onConnect(getMediator().getId(fullMessage), fullMessage, this);
                break;
            case RESUMING:
                getMediator().onResume(getMediator().getId(fullMessage), this);
                break;
            default:
                String[] lines = fullMessage.split("\\n");

                if (lines[0].length() > 0) {
                    int remoteSystemId = Integer.parseInt(lines[0]);

                    switch (signal) {
                        case CONNECTED:
                            getMediator().onConnect(remoteSystemId, lines[1], this);
                            break;
                        case DISCONNECTED:
                            getMediator().onDisconnect(remoteSystemId);
                            break;
                        case SUSPENDED:
                            getMediator().onSuspend(remoteSystemId);
                            break;
                        case RESUMED:
                            getMediator().onResume(remoteSystemId, this);
                            break;
                        case ACCEPT:
                            // ACCEPT carries the neighbourhood on line two and an optional list of
                            // suspended ids on line three.
                            onAcceptedBy(remoteSystemId, lines[1], lines.length > 2 ? lines[2] : null);
                            break;
                        case DROP:
                            // Passes this link's own remote id together with the id named in the
                            // message.
                            getMediator().onRequestDrop(getRemoteId(), remoteSystemId);
                            break;
                        default:
                            break;
                    }
                }
        }
    }

    /**
     * The remote id is set before parsing, so it stays set even if parsing throws. The
     * neighbourhood alternates id and value, so parts 3, a, 5, b give {3=a, 5=b}, and an odd part
     * count throws. LinkedHashMap and LinkedHashSet keep the received order.
     */
    private void onAcceptedBy(int remoteSystemId, String neighbourhoodInfo, String suspendedInfo) {
        setRemoteId(remoteSystemId);

        Map<Integer, String> remoteNeighbourhood = new LinkedHashMap<>();
        String[] parts = neighbourhoodInfo.split(Values.SEPARATOR);

        for (int i = 0; i < parts.length; i = i + 2) {
            remoteNeighbourhood.put(Integer.parseInt(parts[i]), parts[i + 1]);
        }

        Set<Integer> remoteSuspended = new LinkedHashSet<Integer>();
        if (suspendedInfo != null) {
            parts = suspendedInfo.split(Values.SEPARATOR);
            for (String s : parts) {
                remoteSuspended.add(Integer.parseInt(s));
            }
        }

        getMediator().onAcceptedBy(this, remoteNeighbourhood, remoteSuspended);
    }

    protected final Mediator getMediator() {
        return localNode;
    }

    @Override
    public final void start() {
        // Makes repeated calls do nothing.
        if (input != null || output != null) {
            /*
             * CommChannel has already been started - don't do anything in this case
             */
            return;
        }
        // Counters are cleared before the threads start so the keep-alive loop does not act on
        // stale time.
        timeMsSinceLastInput = 0;
        timeMsSinceLastOutput = 0;
        try {
            input = new DataInputStream(channel.getInputStream());
            output = new DataOutputStream(channel.getOutputStream());
            thread.start();
            if (channel.keepalive()) {
                keepAliveThread.start();
            }
        } catch (IOException e) {
            // Streams are reset to null after a failed open, so a later start is not taken as
            // already started and can try again.
            getMediator().onError(e);
            close();
            input = null;
            output = null;
        }
    }

    @Override
    public final void stop() {
        // Tells the neighbour but reports nothing to the local mediator; disconnect also reports
        // onDisconnect.
        stop(StopType.SEND_DISCONNECT);
    }

    @Override
    public final void disconnect() {
        stop(StopType.SEND_AND_POST_DISCONNECT);
    }

    /*
     * Private auxiliary methods
     */
    private synchronized void stop(final StopType type) {
        // Acts only while the reader is alive and uninterrupted; interrupting it first makes
        // repeated or concurrent stops no-ops.
        if (isRunning()) {
            if (channel.keepalive()) {
                keepAliveThread.interrupt();
            }
            thread.interrupt();

            // Closes the streams and then reports a disconnect or suspend according to type.
            Runnable afterStop = new Runnable() {
                @Override
                public void run() {
                    close();
                    switch (type) {
                        case POST_DISCONNECT:
                        case SEND_AND_POST_DISCONNECT:
                            getMediator().onDisconnect(getRemoteId());
                            break;
                        case POST_SUSPEND:
                            getMediator().onSuspend(getRemoteId());
                            break;
                        default:
                            break;
                    }
                }

            };

            switch (type) {
                case POST_DISCONNECT:
                    // Runs off this lock, as the sends below do: the mediator may be stopping its
                    // node, which holds the node's lock and waits for this link's.
                    new Thread(afterStop).start();
                    break;
                case POST_SUSPEND:
                    // Runs inline on the calling thread; close locks the same object, which this
                    // thread already holds.
                    afterStop.run();
                    break;
                case SEND_AND_POST_DISCONNECT:
                case SEND_DISCONNECT:
                    // afterStop is both the success and the failure callback, so the streams are
                    // closed and the mediator told whether or not the DISCONNECT frame gets out.
                    send(Signal.DISCONNECT.ordinal(), null, afterStop, afterStop);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * False before start, after the reader has ended, and once stop has interrupted the reader.
     */
    final boolean isRunning() {
        return thread.isAlive() && !thread.isInterrupted();
    }

    /**
     * Called from the reader, sending and keep-alive threads; close errors are reported rather
     * than thrown.
     */
    final synchronized void close() {
        try {
            if (output != null) {
                output.close();
            }
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
            getMediator().onError(e);
        }
    }

    /*
     * Getters & Setters (Mutators & Assessors)
     */
    @Override
    public final int getRemoteId() {
        return remoteId;
    }

    @Override
    public final void setRemoteId(int remoteId) {
        this.remoteId = remoteId;
    }

    @Override
    public final int getTransferRating() {
        return channel.getTransferRating();
    }

    /*
     * Sending methods
     */
    @Override
    public final void send(int signal, byte[] message) {
        send(signal, message, null, null);
    }

    @Override
    public final void send(int signal, byte[] message, Runnable callback, Runnable failCallback) {
        // Returns at once; concurrent sends may go out in either order, but each frame is written
        // whole because SendingThread locks the output stream. Callbacks run on the sending
        // thread.
        new Thread(new SendingThread(this, signal, message, callback, failCallback)).start();
    }
}
