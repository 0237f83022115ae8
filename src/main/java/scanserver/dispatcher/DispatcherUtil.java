/*
 * Converts a Dispatcher.Config to a flat Properties view and back. toProperties reads each getter
 * into a fixed dotted key and turns the ints and the boolean into strings. toConfig wraps the
 * Properties in a configuration source and lets DynamicConfigImplementation build a Config
 * instance for the Config interface.
 */
package scanserver.dispatcher;

import java.util.Properties;

import daltetec.util.Errors;

import scanserver.config.BaseServerConfigurationBuilder;
import scanserver.config.DynamicConfigImplementation;

public class DispatcherUtil {

	public static Properties toProperties(Dispatcher.Config c) {
		Properties p = new Properties();

		p.setProperty("dispatcher.resource.count",
				Integer.toString(c.getDispatcherResourceCount()));
		p.setProperty("dispatcher.resource.percentage",
				Integer.toString(c.getDispatcherResourcePercentage()));
		// These two string values are stored as they are, and Properties.setProperty throws on a
		// null value, so both getters must return non-null values.
		p.setProperty("dispatcher.worker.helper", c.getDispatcherWorkerHelper());
		p.setProperty("dispatcher.worker.logging.config",
				c.getDispatcherWorkerLoggingConfig());
		p.setProperty("dispatcher.log.server.port",
				Integer.toString(c.getDispatcherLogServerPort()));
		p.setProperty("dispatcher.max.threads.per.worker",
				Integer.toString(c.getDispatcherMaxThreadsPerWorker()));
		p.setProperty("dispatcher.max.worker.life.mins",
				Integer.toString(c.getDispatcherMaxWorkerLifeMins()));
		p.setProperty("dispatcher.worker.startup.timeout.secs",
				Integer.toString(c.getDispatcherWorkerStartupTimeoutSecs()));
		p.setProperty("dispatcher.debug",
				Boolean.toString(c.isDispatcherDebug()));
		return p;
	}

	public static Dispatcher.Config toConfig(Properties props) {
		return Errors.rethrow().get(
				() -> {
					// A single source built from props is the only input given to the builder.
					BaseServerConfigurationBuilder.Source[] sources = { new BaseServerConfigurationBuilder.Source(props) };
					BaseServerConfigurationBuilder scb = new BaseServerConfigurationBuilder(
							sources);
					DynamicConfigImplementation<Dispatcher.Config> dynaConfigImpl = new DynamicConfigImplementation<>(
							scb, Dispatcher.Config.class);
					return dynaConfigImpl.getConfigImpl();
				});
	}

}
