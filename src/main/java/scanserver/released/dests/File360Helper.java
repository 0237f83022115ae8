/*
 * Describes the File360 release destination to the hosting release framework: its display name,
 * implementing class, setup panel class and the parameters a user can configure. The destination
 * name and compatibility version are read once from /conf/version.properties when the class loads,
 * and getName and getCompatibilityVersion return them unchanged. The unique batch name parameter
 * comes from a public static factory, which getDefinition also uses.
 */
package scanserver.released.dests;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import daltetec.model.release.DestinationHelper;
import daltetec.model.release.DestinationVersioning;
import daltetec.model.release.ReleaseDestination;
import daltetec.model.release.ReleaseParam;

public class File360Helper implements DestinationHelper, DestinationVersioning {

	/**
	 * Static and filled only by the initializer below, so every instance sees the same values.
	 */
	private static Properties properties = new Properties();
	
	private static final String COMPATIBILITY_VERSION;
	private static final String DESTINATION_NAME;

	static {
		// If the resource is missing or unreadable, the exception is only printed, and both
		// constants below are left null.
		try (InputStream in = File360Helper.class.getResourceAsStream("/conf/version.properties")) {
			properties.load(in);
		} catch (Exception e) {
			e.printStackTrace();
		}

		COMPATIBILITY_VERSION = properties.getProperty("compatibilityVersion");

		DESTINATION_NAME = properties.getProperty("destinationName");
	}

	public String getName() {
		return DESTINATION_NAME;
	}

	public ReleaseDestination getDefinition() {
		// The second argument names File360Release, the class that does the actual export for this
		// destination.
		ReleaseDestination rd = new ReleaseDestination("Opentext File360 (Global360) Export", File360Release.class.getName());
		rd.setConfigurationHelperClass("com.telnotra.file360.gui.ReleaseFile360SetupPanel"); // panel of the admin client
		rd.setDescription("Produce batches that will subsequently be imported into a File 360 system");

		// The keys come from the same File360Common constants that File360Release reads, so the
		// two sides stay in step as long as those constants are used.
		rd.setParameters(Arrays.asList(new ReleaseParam[] {
				new ReleaseParam(File360Common.PARAM_MAX_THREADS, "Max concurrent threads", "", true, true, false, true),
				new ReleaseParam(File360Common.PARAM_OUTPUT_ROOT_PATH, "Output Root Path", "", true, true, false, true),
				new ReleaseParam(File360Common.PARAM_CLIENT_NO, "Client No.", "", true, false, false, true),
				new ReleaseParam(File360Common.PARAM_APPLICATION_NO, "Application No.", "", true, false, false, true),
				new ReleaseParam(File360Common.PARAM_DELETE_IMAGES_EXPORT_FILES, "Delete output files", "", true, true, false, true),
				createParamBatchUniqueNameDir(),
		}));

		return rd;
	}

	public String getCompatibilityVersion() {
		return COMPATIBILITY_VERSION;
	}



	/**
	 * Built through setters rather than the constructor. The default value is empty, which
	 * File360Release.release treats as unset, so the batch folder then falls back to "Batch" plus
	 * the batch id.
	 */
	public static ReleaseParam createParamBatchUniqueNameDir() {
		ReleaseParam p = new ReleaseParam();
		p.setName(File360Common.PARAM_BATCH_UNIQUE_NAME_DIR);
		p.setDisplayName("Unique Batch Name");
		p.setValue(File360Common.DEF_BATCH_UNIQUE_NAME_DIR);
		p.setRequired(true);
		p.setInit(false);
		p.setPassword(false);
		p.setOverridable(true);

		return p;
	}
}
