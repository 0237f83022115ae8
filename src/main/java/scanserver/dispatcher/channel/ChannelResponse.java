/*
 * Empty base type. Conversation.receiveResponse returns only objects of this type or null.
 */
package scanserver.dispatcher.channel;

public abstract class ChannelResponse {

}
