/*
 * Request carrying a UUID string, which is also shown in its log text. WorkerPingResponse carries
 * a UUID field of its own.
 */
package scanserver.dispatcher.channel;

public class WorkerPingRequest extends ChannelRequest {

	private final String uuid;

	public WorkerPingRequest(String uuid) {
		this.uuid = uuid;
	}

	public String getUuid() {
		return uuid;
	}

	@Override
	public String asString() {
		return String.format("%s(uuid=%s)", super.asString(), uuid);
	}

}
