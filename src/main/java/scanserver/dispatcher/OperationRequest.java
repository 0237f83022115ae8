/*
 * Holds one queued operation with its client id, log context, priority, creation time and the
 * result callers wait on; OperationProxyQueue sets the renewal task slot after taking a permit and
 * clears it in doneWith.
 */
package scanserver.dispatcher;

import java.util.concurrent.ScheduledFuture;

class OperationRequest {
	private final Operation operation;
	private final String clientId;
	private final String logCtx;
	private final OperationPriority priority;
	/**
	 * Fixed when the request is built, as milliseconds since the epoch.
	 */
	private final long createdAt = System.currentTimeMillis();
	private final OperationResult result;
	/**
	 * Null until a permit is acquired and again after doneWith cancels the renewal.
	 */
	private ScheduledFuture permitRenewalTask = null;
	
	OperationRequest(Operation operation, String clientId, String logCtx, OperationPriority priority, OperationResult result) {
		this.operation = operation;
		this.clientId = clientId;
		this.logCtx = logCtx;
		this.priority = priority;
		this.result = result;
	}

	Operation getOperation() { return operation; }

	String getClientId() { return clientId; }

	public String getLogCtx() { return logCtx;  }
	
	OperationPriority getPriority() { return priority; }

	public OperationResult getResult() { return result; }
	
	long getCreatedAt() { return createdAt; }

	public ScheduledFuture getPermitRenewalTask() {
		return permitRenewalTask;
	}

	public void setPermitRenewalTask(ScheduledFuture permitRenewalTask) {
		this.permitRenewalTask = permitRenewalTask;
	}
}
