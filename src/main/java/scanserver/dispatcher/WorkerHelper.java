package scanserver.dispatcher;

import java.util.Set;

/**Worker data needed to spawn new worker JVM instances: classpath, JNA library path and JVM options. 
 */ 
public interface WorkerHelper {

	/** Returns a set of library path entries that should be set on the worker for JNA to work properly.
	 * @return set of library path entries
	 */
	Set<String> getJnaLibraryPath();
	
	/** Return a set of entries that should be added to the worker's classpath
	 * @return set of classpath entries
	 */
	Set<String> getClasspath();
	
	/** Returns a set of options that should be passed to worker JVM.
	 * @return set of options that will be passed when starting new worker JVM instance
	 */
	Set<String> getJvmOptions();
	
	/** Returns a qualified name of WorkerHandler concrete implementation class */
	String getHandlerClassName();
	
}
