/*
 * Request with no fields. Its explicit no-argument constructor is its only member.
 */
package scanserver.dispatcher.channel;

public class WorkerTerminationRequest extends ChannelRequest {

	public WorkerTerminationRequest() {

	}

}
