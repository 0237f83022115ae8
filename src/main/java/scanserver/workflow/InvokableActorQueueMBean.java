package scanserver.workflow;

/**
 * JMX management view of one InvokableActorQueue. resetStatistics clears only the maximums, totals
 * and wait times. Current values and limits keep their values.
 */
public interface InvokableActorQueueMBean {

	/** Returns the queue depth limit. */
	public int getQueueDepthLimit();

	/** Returns the current size of the queue. */
	public int getQueueDepth();

	/** Returns the max size of the queue. */
	public int getMaxQueueDepth();

	/** Returns the total number of processes that went through the queue. */
	public int getItemsProcessed();

	/** Returns the threads limit. */
	public int getThreadsLimit();

	/** Sets the threads limit. */
	public void setThreadsLimit(int limit);

	/** Returns the number of threads currently created. */
	public int getCreatedThreads();

	/** Returns the maximum number of threads that were created. */
	public int getMaxCreatedThreads();

	/** Returns the average wait time per items in the queue. */
	public double getAverageWaitTime();

	/** Returns the maximum wait time items had in the queue. */
	public long getMaxWaitTime();

	/** Resets stats */
	public void resetStatistics();
}
