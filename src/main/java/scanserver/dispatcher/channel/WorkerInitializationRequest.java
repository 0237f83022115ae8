package scanserver.dispatcher.channel;

/**
 * Sent by the worker process to the io during the initialization process.
 * Contains the connection details the io must use to connect back to the
 * worker.
 * 
 */
public class WorkerInitializationRequest extends ChannelRequest {

	private String workerId;
	private String vmName;

	private int listenPort;

	public WorkerInitializationRequest() {

	}

	public WorkerInitializationRequest(String workerId, String vmName, int listenPort) {
		this.workerId = workerId;
		this.vmName = vmName;
		this.listenPort = listenPort;
	}

	public String getWorkerId() {
		return workerId;
	}

	public String getVmName() {
		return vmName;
	}

	public int getListenPort() {
		return listenPort;
	}

	@Override
	public String asString() {
		return String.format("%s(workerId=%s, vmName=%s, listenPort=%d)", super.asString(), workerId, vmName, listenPort);
	}
}
