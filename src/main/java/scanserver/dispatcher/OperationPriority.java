package scanserver.dispatcher;

/**
 * Represents operation's run priority.
 * 
 *
 */
public enum OperationPriority {

	/**
	 * High priority operation
	 */
	High,

	/**
	 * Normal priority operation
	 */
	Normal

}
