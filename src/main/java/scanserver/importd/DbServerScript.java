package scanserver.importd;

import com.miriria.importd.sources.ImportEngine;

/**
 * The scan server as job scripts of the import daemon reach it: the daemon has no database of
 * its own, so it goes through the import engine.
 */
public class DbServerScript {

	private static ImportEngine engine;

	private DbServerScript() {
	}

	public static void initialize(ImportEngine importEngine) {
		engine = importEngine;
	}
}
