/*
 * Performs one-time monitoring setup: it creates a JMX-backed Micrometer registry with default
 * config and the system clock, adds it to the global Metrics registry, and passes it with the
 * instance UUID to DatabaseMonitor.initialize.
 */
package scanserver.released.monitoring;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.jmx.JmxConfig;
import io.micrometer.jmx.JmxMeterRegistry;

public class Monitoring {

	interface Config {
	}

	private static boolean initialized = false;

	public synchronized static void initialize(String instUuid) {
		if (!initialized) {
			JmxMeterRegistry jmxRegistry = new JmxMeterRegistry(JmxConfig.DEFAULT, Clock.SYSTEM);
			Metrics.addRegistry(jmxRegistry);

			DatabaseMonitor.initialize(jmxRegistry, instUuid);

			// If DatabaseMonitor.initialize throws, this flag stays false, but the registry added
			// to Metrics remains.
			initialized = true;
		}
	}

}
