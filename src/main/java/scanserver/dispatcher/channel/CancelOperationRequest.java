/*
 * Request carrying one operation UUID string, fixed at construction. The UUID is added to the
 * class name in its log text.
 */
package scanserver.dispatcher.channel;

public class CancelOperationRequest extends ChannelRequest {

	private final String operationUuid;

	public CancelOperationRequest(String operationUuid) {
		this.operationUuid = operationUuid;
	}

	public String getOperationUuid() {
		return operationUuid;
	}

	@Override
	public String asString() {
		return String.format("%s(operationUuid=%s)", super.asString(), operationUuid);
	}

}
