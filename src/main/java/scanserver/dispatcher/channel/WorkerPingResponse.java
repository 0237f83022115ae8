/*
 * Response holding one UUID string set at construction and never changed.
 */
package scanserver.dispatcher.channel;

public class WorkerPingResponse extends ChannelResponse {

	private final String uuid;

	public WorkerPingResponse(String uuid) {
		this.uuid = uuid;
	}

	public String getUuid() {
		return uuid;
	}
}
