/*
 * Listens on an OS-chosen loopback port and hands each accepted socket to a consumer as an inbound
 * Conversation. setOnAccept must be called before open, which starts a daemon thread running the
 * accept loop. close clears keepListening and closes the server socket, so the blocked accept
 * throws a SocketException and the thread exits. The consumer runs on the accept thread, so a slow
 * consumer delays later connections.
 */
package scanserver.dispatcher.channel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements the receiving side of a channel
 * 
 */
public class ReceiveChannel {

	private static final Logger LOG = LogManager.getLogger(ReceiveChannel.class);

	private final ServerSocket srvSocket;

	private Consumer<Conversation> onAccept;
	/**
	 * Volatile because close writes it from another thread while the accept loop reads it.
	 */
	private volatile boolean keepListening = true;
	private String threadNamePrefix = "";

	public ReceiveChannel(String threadNamePrefix) throws IOException {
		if (threadNamePrefix == null) {
			threadNamePrefix = "";
		}
		this.threadNamePrefix = threadNamePrefix;

		// automatically chooses a port
		// one can query for that port using the getListenPort method
		srvSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		LOG.debug("Created server socket listening on port " + srvSocket.getLocalPort());
	}

	public int getListenPort() {
		return srvSocket.getLocalPort();
	}

	public void setOnAccept(Consumer<Conversation> onAccept) {
		this.onAccept = onAccept;
	}

	/**
	 * Starts listening for a connection on a separate thread
	 */
	public void open() {
		// Checked up front so the loop never calls a null consumer.
		if (onAccept == null) {
			throw new IllegalStateException("No onAccept consumer has been provided");
		}
		Thread.UncaughtExceptionHandler eh = new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread t, Throwable e) {
				LOG.error("UncaughtException in socket listening thread {}, listenPort={}", t.getName(), getListenPort(), e);
			}
		};

		Thread t = new Thread(() -> {
			// Any accept failure other than the shutdown SocketException is logged and accept is
			// retried, so one failed accept does not stop listening.
			while (true) {
				Socket socket = null;
				try {
					LOG.trace("listening for connection on port={}", getListenPort());
					socket = srvSocket.accept();
				} catch (Throwable th) {
					// A SocketException while keepListening is still true counts as an ordinary
					// error and is retried.
					if (th instanceof SocketException && !keepListening) {
						LOG.debug("Socket closed");
						LOG.info("Thread exiting");
						break;
					}
					LOG.error("Error while listening", th);
					continue;
				}

				if (LOG.isTraceEnabled()) {
					LOG.trace("Received connection from " + socket.getRemoteSocketAddress());
				}
				try {
					// If building the Conversation or the consumer throws, the socket is closed
					// here. Otherwise closing is left to whoever uses the conversation.
					onAccept.accept(new Conversation(socket, Conversation.Direction.Inbound));
				} catch (Throwable th) {
					LOG.error("Error while invoking onAccept consumer", th);
					try {
						socket.close();
					} catch (IOException ex) {
						LOG.warn("Error while closing accepted socket", ex);
					}
				}
			}
		});
		t.setDaemon(true);
		// Example: prefix "w1-" with default name "Thread-3" gives "w1-receive-Thread-3".
		t.setName(threadNamePrefix + "receive-" + t.getName());
		t.setUncaughtExceptionHandler(eh);
		t.start();
	}

	public void close() {
		keepListening = false;
		try {
			srvSocket.close();
		} catch (IOException ex) {
			LOG.warn("Error while closing server socket", ex);
		}
	}

}
