package ralvefen.smartkitty;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The command connection to the server: the access token first, then each queued command as a
 * line; every line received goes to the listener. A lost connection is reported as "-1" and made
 * again after a pause, until close().
 */
public class SocketClient {

    public interface MessageListener {
        void onMessage(String message);
    }

    private static final long RETRY_PAUSE_MS = 5000;

    private final MessageListener listener;
    /**
     * Outlives connections: commands queued while disconnected go out after the next connect. It
     * has no bound.
     */
    private final BlockingQueue<String> outgoing = new LinkedBlockingQueue<>();
    /**
     * Volatile so close(), called from another thread, sees the current socket and the loop sees
     * the flag.
     */
    private volatile Socket socket;
    private volatile boolean closed;

    public SocketClient(MessageListener listener) {
        this.listener = listener;
    }

    public void queueMessage(String message) {
        outgoing.add(message);
    }

    /** Ends connectLoop: the connection is closed and not made again. */
    public void close() {
        // The flag is set before the socket closes, so the loop woken by the closed socket returns
        // instead of reporting "-1" and retrying.
        closed = true;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /** Keeps the connection up until close() or until the thread is interrupted. */
    public void connectLoop() throws InterruptedException {
        // Blocks; run it on its own thread. Interrupting the sleep throws and ends the loop.
        while (true) {
            // Host and port are read on each attempt, so a changed configuration applies from the
            // next reconnect.
            try (Socket socket = new Socket(App.getInstance().getServerHost(), App.getInstance().getPort())) {
                this.socket = socket;
                // close() may have run before this socket was stored; returning here lets
                // try-with-resources close it.
                if (closed) {
                    return;
                }
                final PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
                // The token must be the first line; autoflush sends it at once.
                out.println(App.getInstance().session.getAccessToken());
                // A separate writer lets readLine block here while commands go out as they are
                // queued.
                Thread writer = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (true) {
                                out.println(outgoing.take());
                            }
                        } catch (InterruptedException e) {
                            // the connection is gone
                        }
                    }
                });
                writer.start();
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    // Null when the server closes; an IOException when close() shuts the socket.
                    for (String line; (line = in.readLine()) != null; ) {
                        listener.onMessage(line);
                    }
                } finally {
                    // Stops this writer so it does not take commands meant for the next connection
                    // and write them to a dead socket.
                    writer.interrupt();
                }
            } catch (IOException e) {
                // reported below, like a connection the server closed
            }
            if (closed) {
                return;
            }
            // Sent on every loss, including a first connect that fails. The listener runs on this
            // thread, not the UI thread.
            listener.onMessage("-1");
            Thread.sleep(RETRY_PAUSE_MS);
        }
    }
}
