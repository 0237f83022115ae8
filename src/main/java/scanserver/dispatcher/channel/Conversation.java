/*
 * Wraps one socket for a single request/response exchange, with each message serialized as XML
 * through ObjUtils. An inbound conversation must call receiveRequest and then sendResponse. An
 * outbound one must call sendRequest and then receiveResponse. A private state field and the
 * direction check reject any other order or side with IllegalStateException. sendResponse and
 * receiveResponse call end in their finally blocks, closing the streams and the socket, so each
 * conversation carries one exchange.
 */
package scanserver.dispatcher.channel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.util.ObjUtils;

import daltetec.util.SafeMethods;

/**
 * 
 * Represents a 2-way communication between two processes.
 * 
 */
public class Conversation {

	private static final Logger LOG = LogManager.getLogger(Conversation.class);

	/**
	 * Public and mutable threshold, in KB, above which sendRequest logs a warning. With 5, any
	 * message over 5120 bytes warns.
	 */
	public static int SERIALIZE_WARN_SIZE_IN_KB = 5;

	/**
	 * ReceiveChannel creates Inbound conversations for accepted sockets, and SendChannel creates
	 * Outbound ones for sockets it opens.
	 */
	enum Direction {
		Inbound,
		Outbound;
	}

	/**
	 * Inbound moves Started, RequestReceived, Ended. Outbound moves Started, RequestSent, Ended.
	 * end jumps to Ended from any state.
	 */
	private enum State {
		Started,
		RequestReceived,
		RequestSent,
		Ended;
	}

	private final Socket socket;
	private final BufferedInputStream is;
	private final BufferedOutputStream os;
	private final Direction direction;
	private State state;

	/**
	 * An IOException while getting the streams is rethrown unchecked. Both channel classes close
	 * the socket when this constructor throws.
	 */
	Conversation(Socket socket, Direction direction) {
		this.socket = socket;
		try {
			is = new BufferedInputStream(socket.getInputStream());
			os = new BufferedOutputStream(socket.getOutputStream());
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}

		this.direction = direction;
		state = State.Started;
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("Started %s conversation, local = %s, remote = %s.", direction, socket.getLocalSocketAddress(),
					socket.getRemoteSocketAddress()));
		}
	}

	public int getRemotePort() {
		return socket.getPort();
	}

	/**
	 * State moves to RequestReceived even if reading fails, so a second attempt is rejected. Any
	 * object that is not a ChannelRequest, null included, raises RuntimeException.
	 */
	public ChannelRequest receiveRequest() throws IOException {
		if (state != State.Started)
			throw new IllegalStateException("Conversation state: " + state);
		if (direction != Direction.Inbound)
			throw new IllegalStateException("Cannot receive request in an outbound conversation");

		Object obj = null;
		try {
			obj = ObjUtils.objFromXml(is);
			LOG.trace("{} conversation local = {}, remote = {}: received request {}", direction, socket.getLocalSocketAddress(), socket.getRemoteSocketAddress(), obj);
		} finally {
			state = State.RequestReceived;
		}

		if (obj instanceof ChannelRequest) {
			return (ChannelRequest) obj;
		} else {
			LOG.error("Received invalid ChannelRequest object: " + obj);
			throw new RuntimeException("Invalid ChannelRequest object received");
		}
	}

	/**
	 * end runs in finally, so the socket is closed whether or not writing the response succeeds.
	 */
	public void sendResponse(ChannelResponse resp) throws IOException {
		if (state != State.RequestReceived)
			throw new IllegalStateException("Conversation state: " + state);
		if (direction != Direction.Inbound)
			throw new IllegalStateException("Cannot send response in an outbound conversation");
		try {
			LOG.trace("{} conversation local = {}, remote = {}: sending response {}", direction, socket.getLocalSocketAddress(), socket.getRemoteSocketAddress(), resp);
			ObjUtils.objToXml(resp, os);
			os.flush();
		} finally {
			end();
		}
	}

	/**
	 * Serializes into memory first, so size and serialization time are measured before any byte
	 * reaches the socket.
	 */
	public void sendRequest(ChannelRequest req) throws IOException {
		if (state != State.Started)
			throw new IllegalStateException("Conversation state: " + state);
		if (direction != Direction.Outbound)
			throw new IllegalStateException("Cannot send request in an inbound conversation");
		try {
			LOG.trace("{} conversation local = {}, remote = {}: sending request {}", direction, socket.getLocalSocketAddress(), socket.getRemoteSocketAddress(), req.asString());
			long now = System.currentTimeMillis();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// For a WorkerOperationRequest, getPayload returns a copy built around the operation's
			// own payload, not the request itself.
			ObjUtils.objToXml(req.getPayload(), bos);
			long serTime = System.currentTimeMillis() - now;
			int sz = bos.size();

			// Example: with the default 5, a 6000-byte message exceeds 5120 and is logged as
			// size=5KB, since the division is integer.
			if (sz > SERIALIZE_WARN_SIZE_IN_KB * 1024) {
				String opName = null;
				if (req instanceof WorkerOperationRequest) {
					opName = ((WorkerOperationRequest) req).getOperation().getClass().getSimpleName();
				}
				LOG.warn(String.format("Serialized message too large. type=%s, size=%dKB, op=%s, serTime=%dms", req.getClass().getSimpleName(), sz / 1024,
						opName == null ? "n/a" : opName, serTime));
			}

			bos.writeTo(os);
			os.flush();
		} catch (Exception ex) {
			// Non-IO failures, such as serialization errors, are wrapped so callers handle only
			// IOException.
			throw (ex instanceof IOException) ? (IOException) ex : new IOException(ex);
		} finally {
			// State becomes RequestSent even on failure, and end is not called here, so the socket
			// stays open until receiveResponse or end runs.
			state = State.RequestSent;
		}
	}

	/**
	 * Always ends the conversation, and does so before the type check. A null object is returned
	 * as null. Any other non-ChannelResponse raises IOException.
	 */
	public ChannelResponse receiveResponse() throws IOException {
		if (state != State.RequestSent)
			throw new IllegalStateException("Conversation state: " + state);
		if (direction != Direction.Outbound)
			throw new IllegalStateException("Cannot receive a response in an inbound conversation");

		Object obj = null;
		try {
			obj = ObjUtils.objFromXml(is);
			LOG.trace("{} conversation local = {}, remote = {}: received response {}", direction, socket.getLocalSocketAddress(), socket.getRemoteSocketAddress(), obj);
		} catch (Exception ex) {
			throw (ex instanceof IOException) ? (IOException) ex : new IOException(ex);
		} finally {
			end();
		}

		if ((obj != null) && !(obj instanceof ChannelResponse)) {
			LOG.error("Received invalid ChannelResponse object: " + obj);
			throw new IOException("Invalid ChannelResponse object received");
		} else {
			return (ChannelResponse) obj;
		}
	}

	/**
	 * A repeated call returns at once. The streams close through SafeMethods.invoke, and a socket
	 * close failure is only logged, so state always reaches Ended.
	 */
	public void end() {
		if (state == State.Ended) {
			return;
		}
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("%s conversation ending, local = %s, remote = %s.", direction, socket.getLocalSocketAddress(), socket.getRemoteSocketAddress()));
		}
		SafeMethods.invoke(is::close);
		SafeMethods.invoke(os::close);
		try {
			socket.close();
		} catch (IOException ex) {
			LOG.error("Error while closing socket", ex);
		}
		state = State.Ended;
	}

}
