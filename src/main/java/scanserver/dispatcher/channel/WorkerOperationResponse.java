/*
 * Response holding an output value or a DispatcherException, plus a set of strings and a long for
 * affinity. The set is returned directly, so callers fill it in place. affinityEnds stays 0 until
 * set.
 */
package scanserver.dispatcher.channel;

import java.util.HashSet;
import java.util.Set;

import scanserver.dispatcher.DispatcherException;

public class WorkerOperationResponse extends ChannelResponse {

	private final Object outValue;
	private final DispatcherException error;
	private final Set<String> affinityOps = new HashSet<>();
	private long affinityEnds = 0;

	public WorkerOperationResponse(Object outValue, DispatcherException error) {
		this.outValue = outValue;
		this.error = error;
	}

	public Object getOutValue() {
		return outValue;
	}

	public DispatcherException getError() {
		return error;
	}

	public Set<String> getAffinityOperations() {
		return affinityOps;
	}

	public long getAffinityEnds() {
		return affinityEnds;
	}

	public void setAffinityEnds(long affinityEnds) {
		this.affinityEnds = affinityEnds;
	}

}
