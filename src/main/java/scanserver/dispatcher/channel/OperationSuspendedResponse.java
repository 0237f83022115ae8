package scanserver.dispatcher.channel;

/**
 * Sent to the io to indicate that the running operation, if any, has been
 * suspended.
 * 
 */
public class OperationSuspendedResponse extends ChannelResponse {
}
