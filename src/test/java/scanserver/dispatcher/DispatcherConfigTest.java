/*
 * Builds Dispatcher objects from a Dispatcher.Config made by a dynamic proxy that answers from a
 * map keyed by method name, then checks the worker count and the log server port that the
 * constructor derives from it. Helper is a WorkerHelper that does nothing, and the config returns
 * its class name.
 */
package scanserver.dispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * How many worker threads the dispatcher runs and which log server port it accepts.
 */
class DispatcherConfigTest {

	public static class Helper implements WorkerHelper {
		@Override
		public Set<String> getJnaLibraryPath() {
			return Set.of();
		}

		@Override
		public Set<String> getClasspath() {
			return Set.of();
		}

		@Override
		public Set<String> getJvmOptions() {
			return Set.of();
		}

		@Override
		public String getHandlerClassName() {
			return "none";
		}
	}

	private static Dispatcher dispatcher(int count, int percent, int logPort) {
		Map<String, Object> values = Map.of("getDispatcherResourceCount", count, "getDispatcherResourcePercentage", percent,
				"getDispatcherLogServerPort", logPort, "getDispatcherWorkerHelper", Helper.class.getName(),
				"getDispatcherWorkerStartupTimeoutSecs", 30, "getDispatcherMaxThreadsPerWorker", 1);
		Dispatcher.Config config = (Dispatcher.Config) Proxy.newProxyInstance(Dispatcher.Config.class.getClassLoader(),
				new Class<?>[] {Dispatcher.Config.class}, (proxy, method, args) -> {
					Object v = values.get(method.getName());
					if (v != null) {
						return v;
					}
					// Unlisted getters get false, 0 or null by return type; returning null from a
					// proxy for a primitive type would throw instead.
					return method.getReturnType() == boolean.class ? (Object) false : method.getReturnType() == int.class ? (Object) 0 : null;
				});
		return new Dispatcher(config);
	}

	@Test
	void resourceCountWinsThenPercentageThenHalfTheProcessorsAndNeverNone() {
		int procs = Runtime.getRuntime().availableProcessors();
		// A count of 3 wins over 10 percent.
		assertEquals(3, dispatcher(3, 10, 0).resCount);
		// With 8 processors, 100 percent gives 8 workers.
		assertEquals(Math.max(1, procs * 100 / 100), dispatcher(0, 100, 0).resCount);
		// With neither count nor percentage, half of 8 processors gives 4 workers.
		assertEquals(Math.max(1, procs / 2), dispatcher(0, 0, 0).resCount);
		// 1 percent of 8 processors rounds down to 0 and is raised to 1.
		assertEquals(1, dispatcher(0, 1, 0).resCount);
	}

	@Test
	void logServerPortZeroMeansNoLogServer() {
		assertEquals(0, dispatcher(1, 0, 0).logServerPort);
		assertEquals(4560, dispatcher(1, 0, 4560).logServerPort);
		// A negative port makes construction fail.
		assertThrows(RuntimeException.class, () -> dispatcher(1, 0, -1));
	}
}
