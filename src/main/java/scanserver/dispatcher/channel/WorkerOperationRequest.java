/*
 * Request carrying an operation, its priority, a resume flag and a log-context string.
 * Conversation serializes getPayload rather than this object. getPayload copies the fields but
 * swaps in operation.getPayload(). The operation's class name also labels oversized-message
 * warnings.
 */
package scanserver.dispatcher.channel;

import scanserver.dispatcher.Operation;
import scanserver.dispatcher.OperationPriority;

/**
 * Sent by the io to the worker to request the execution of an operation
 * 
 */
public class WorkerOperationRequest extends ChannelRequest {

	private final Operation operation;
	private final OperationPriority priority;
	private final boolean resume;
	private final String logCtx;

	public WorkerOperationRequest(Operation operation, OperationPriority prio, boolean resume, String logCtx) {
		this.operation = operation;
		this.priority = prio;
		this.resume = resume;
		this.logCtx = logCtx;
	}

	public Operation getOperation() {
		return operation;
	}

	public OperationPriority getPriority() {
		return priority;
	}

	public boolean isResume() {
		return resume;
	}

	public String getLogCtx() {
		return logCtx;
	}

	@Override
	public ChannelRequest getPayload() {
		return new WorkerOperationRequest(operation.getPayload(), priority, resume, logCtx);
	}

	@Override
	public String asString() {
		// Logs only the operation's id, or null when there is no operation, instead of the full
		// operation.
		return String.format("%s(operationId=%s)", super.asString(), (operation != null ? operation.getId() : null));
	}
}
