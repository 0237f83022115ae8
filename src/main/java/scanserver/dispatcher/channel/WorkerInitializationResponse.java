/*
 * Response carrying one flag, set at construction, that tells whether initialization succeeded.
 */
package scanserver.dispatcher.channel;

public class WorkerInitializationResponse extends ChannelResponse {

	private final boolean initializationOk;

	public WorkerInitializationResponse(boolean initializationOk) {
		this.initializationOk = initializationOk;
	}

	public boolean isInitializationOk() {
		return initializationOk;
	}

}
