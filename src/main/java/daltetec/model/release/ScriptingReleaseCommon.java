/*
 * Builds the scripting destination with two script parameters whose defaults are empty JavaScript
 * function stubs. ScriptInit is required and init, so a ReleaseConfiguration leaves it out.
 * ScriptRelease is required and overridable, so each configuration gets its own copy of the
 * release script.
 */
package daltetec.model.release;

import java.util.Arrays;

/**
 * The scripting release destination's definition.
 */
public class ScriptingReleaseCommon {

	public static final String HANDLER_CLASS = "scanserver.released.dests.ScriptingRelease";

	public static ReleaseDestination createScriptingReleaseDestination() {
		ReleaseDestination rd = new ReleaseDestination("Scripting Export", HANDLER_CLASS);
		rd.setDescription("Export with a JavaScript script");
		rd.setParameters(Arrays.asList(
				new ReleaseParam("ScriptInit", "Initialization script (configure, getMaxConcurrentThreads, start, stop)",
						"function configure(configuration, log) {}\n"
						+ "function getMaxConcurrentThreads() { return 1; }\n"
						+ "function start() {}\n"
						+ "function stop() {}\n", true, true),
				new ReleaseParam("ScriptRelease", "Release script (release)",
						"function release(context) {}\n", true, false, false, true)));
		return rd;
	}
}
