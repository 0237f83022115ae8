/*
 * Request with no fields. Its class alone identifies it, and it logs as the class name.
 */
package scanserver.dispatcher.channel;

public class SuspendANormalPrioOperationRequest extends ChannelRequest {
}
