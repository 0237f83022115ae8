/*
 * Base for every request sent through a Conversation. Subclasses may replace the serialized
 * payload and the log text.
 */
package scanserver.dispatcher.channel;

public abstract class ChannelRequest {

	public ChannelRequest getPayload() {
		return this;
	}

	public String asString() {
		return this.getClass().getName();
	}

}
