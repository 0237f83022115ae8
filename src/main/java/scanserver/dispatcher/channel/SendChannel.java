/*
 * Opens a new loopback connection to a fixed port for each outbound Conversation. SO_LINGER
 * settings are read once from system properties when the class loads. When linger is enabled, they
 * are applied to each new socket.
 */
package scanserver.dispatcher.channel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements the sending side of a channel
 * 
 */
public class SendChannel {

	private static final Logger LOG = LogManager.getLogger(SendChannel.class);

	private final int remotePort;

	static int soLingerOnErrorCount = 0;
	static int soLingerTimeErrorCount = 0;
	/**
	 * Defaults turn linger on with a zero timeout, under which closing the socket resets the
	 * connection instead of a graceful shutdown.
	 */
	static boolean soLingerOn = true;
	static int soLingerTime = 0;

	static {
		initSocketParameters();
	}

	public SendChannel(int remotePort) {
		this.remotePort = remotePort;
	}

	public Conversation startConversation() throws IOException {
		// A connect failure propagates directly, since there is nothing to clean up yet.
		Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), remotePort);
		try {
			if (soLingerOn) {
				socket.setSoLinger(soLingerOn, soLingerTime);
			}
			if (LOG.isTraceEnabled()) {
				LOG.trace("Established connection with " + socket.getRemoteSocketAddress());

			}
			return new Conversation(socket, Conversation.Direction.Outbound);
		} catch (IOException | RuntimeException e) {
			try {
				socket.close();
			} catch (IOException closeEx) {
				e.addSuppressed(closeEx);
			}
			throw e;
		}
	}

	/**
	 * Boolean.parseBoolean does not throw, so any soLingerOn value other than "true" (case
	 * ignored) gives false. A bad soLingerTime such as "abc" logs an error and leaves 0.
	 */
	private static void initSocketParameters() {
		try {
			soLingerOn = Boolean.parseBoolean(System.getProperty("socket.soLingerOn", "true"));
		} catch (Exception e) {
			LOG.error("Failed to parse 'socket.soLingerOn' system property value: " + System.getProperty("socket.soLingerOn"));
		}

		try {
			soLingerTime = Integer.parseInt(System.getProperty("socket.soLingerTime", "0"));
		} catch (Exception e) {
			LOG.error("Failed to parse 'socket.soLingerTime' system property value: " + System.getProperty("socket.soLingerTime"));
		}
	}
}
