/*
 * Empty response type whose class alone is the message content.
 */
package scanserver.dispatcher.channel;

public class WorkerTerminationResponse extends ChannelResponse {

}
