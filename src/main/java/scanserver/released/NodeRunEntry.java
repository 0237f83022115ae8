/*
 * Groups a node release run, its workflow process and a reentrant lock into one mutable holder
 * with public fields.
 */
package scanserver.released;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import daltetec.model.release.NodeReleaseRun;
import daltetec.model.workflow.ProcessImpl;

/**
 * Execution context for the current node run.
 */
public class NodeRunEntry {
	public NodeReleaseRun nodeRun;
	public ProcessImpl process;
	public Lock mutex = new ReentrantLock();
}
