package scanserver.dispatcher;

/**
 * An Operation representing an operation that is broadcasted to all eligible
 * workers. It's output parameter is fixed to {@code Void} as its completion is
 * monitored using a customized implementation of {@code OperationHandle}.
 * 
 *
 * @param <In>
 *            Operation input type
 * @param <Conf>
 *            Configuration type
 */
public class BroadcastOperation<In, Conf> extends Operation<In, Void, Conf> {

	/**
	 * Output is fixed to Void because a broadcast's completion is tracked through its handle, not
	 * a result.
	 */
	public BroadcastOperation(String id, In input, Conf configuration) {
		super(id, input, configuration);
	}

}
