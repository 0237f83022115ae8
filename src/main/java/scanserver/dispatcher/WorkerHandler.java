package scanserver.dispatcher;

/**Handle to the actual worker. Will be called to execute operations */
public interface WorkerHandler {

	/** Initialize worker.
	 * @throws WorkerInitException if initialization fails
	 */
	void initialize() throws WorkerInitException;
	
	/** Shutdown worker. */
	void shutdown();
	
	/** Execute an operation.
	 * @param operation Operation object that describes an operation to execute on a worker
	 * @return Result object
	 * @throws OperationException if there is a problem with executing of operation
	 */
	Object executeOperation(Operation operation) throws OperationException;
}
