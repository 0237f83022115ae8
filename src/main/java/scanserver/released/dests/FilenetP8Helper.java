/*
 * Describes an export destination for a document repository web service. It reports a destination
 * name and compatibility version, both read once from a classpath properties file when the class
 * loads. getDefinition builds a ReleaseDestination that names the export class, a configuration
 * panel class, one output variable and an ordered list of parameters. The last five parameters
 * come from the static factories below, which set each parameter's name, label, default value and
 * four flags through setters.
 */
package scanserver.released.dests;


import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import daltetec.model.release.DestinationHelper;
import daltetec.model.release.DestinationVersioning;
import daltetec.model.release.ReleaseDestination;
import daltetec.model.release.ReleaseParam;

public class FilenetP8Helper implements DestinationHelper, DestinationVersioning {

	/**
	 * Shared by all instances and filled once by the static block; the two constants below are
	 * read from it afterwards.
	 */
	private static Properties properties = new Properties();
	
	static {
		// Static initializers run in source order, so this load finishes before
		// COMPATIBILITY_VERSION and DESTINATION_NAME are assigned; declaring those constants above
		// this block would make them read an empty Properties.
		try (InputStream in = FilenetP8Helper.class.getResourceAsStream("/conf/version.properties")) {
			properties.load(in);
		} catch (Exception e) {
			// A missing resource yields a null stream, and load then throws; that and any other
			// failure is only printed, class loading continues with empty properties, and getName
			// and getCompatibilityVersion then return null.
			e.printStackTrace();
		}

	}
	
	private static final String COMPATIBILITY_VERSION = properties.getProperty("compatibilityVersion");
	private static final String DESTINATION_NAME = properties.getProperty("destinationName"); 
	@Override
	public String getName() {
		return DESTINATION_NAME;
	}

	@Override
	public ReleaseDestination getDefinition() {

		// The second argument links the definition to the export implementation by its fully
		// qualified class name, so moving or renaming that class changes the value stored here.
		ReleaseDestination rd = new ReleaseDestination("FileNet P8 Export", FileNetP8ReleaseIt.class.getName());
		rd.setConfigurationHelperClass("com.telnotra.p8.gui.ReleaseIndexPanel"); // panel of the admin client
		rd.setOutVars(new String[] { "FilenetObjectIdOutput" });
		// The list order is the order of parameters in the definition; the timeout, delete,
		// minor-version and structure parameters are appended from the factory methods.
		rd.setParameters(Arrays.asList(new ReleaseParam[] {
				new ReleaseParam("ConcurrentThreads", "Threads", "1", true, true, false, false),
				new ReleaseParam("WSURL", "Webservice URL", "", true, true, false, false),
				new ReleaseParam("WSUser", "Webservice User", "", true, true, false, false),
				new ReleaseParam("WSPassword", "Webservice Password", "", true, true, true, false),
				new ReleaseParam("ObjectStore", "Objectstore Name", null, true, false, false, true),
				new ReleaseParam("DocClass", "Class Name", null, true, false, false, true),
				new ReleaseParam("FolderPathFormat", "Folder Path Format", "", true, false, false, true),
				new ReleaseParam("IndexFieldMapper", "Index Fields Mapping", "", false, false, false, true), 
				new ReleaseParam("UnfileDocuments", "Unfile Documents", "false", true, false, false, true), 
				createParamConnectTimeout(),
				createParamReadTimeout(), createParamDeleteTempFiles(), createParamCreateMinorVersion(),
				createParamMaintainDocStructure() }));

		return rd;
	}

	@Override
	public String getCompatibilityVersion() {
		return COMPATIBILITY_VERSION;
	}

	/**
	 * Required, not an init parameter, not a password, overridable, with default "false".
	 */
	public static ReleaseParam createParamUnfileDocuments(){

		ReleaseParam p = new ReleaseParam();
		p.setName("UnfileDocuments");
		p.setDisplayName("Unfile Documents");
		p.setValue("false");
		p.setRequired(true);
		p.setInit(false);
		p.setPassword(false);
		p.setOverridable(true);
		return p;
	}
	
	/**
	 * The timeout is held as a string number of seconds, default "30"; required, an init parameter
	 * and not overridable.
	 */
	public static ReleaseParam createParamConnectTimeout(){

		ReleaseParam p = new ReleaseParam();
		p.setName("ConnectTimeout");
		p.setDisplayName("Connect Timeout (seconds)");
		p.setValue("30");
		p.setRequired(true);
		p.setInit(true);
		p.setPassword(false);
		p.setOverridable(false);
		return p;
	}

	/**
	 * Same flags as the connect timeout, with default "120" seconds.
	 */
	public static ReleaseParam createParamReadTimeout() {

		ReleaseParam p = new ReleaseParam();
		p.setName("ReadTimeout");
		p.setDisplayName("Connect Read (seconds)");
		p.setValue("120");
		p.setRequired(true);
		p.setInit(true);
		p.setPassword(false);
		p.setOverridable(false);
		return p;
	}

	/**
	 * The only factory here whose parameter is neither required nor an init parameter apart from
	 * maintainDocumentStructure; it stays overridable.
	 */
	public static ReleaseParam createParamDeleteTempFiles() {

		ReleaseParam p = new ReleaseParam();
		p.setName("deleteTempFiles");
		p.setDisplayName("Delete source files after successful export (Recommended)");
		p.setValue("");
		p.setRequired(false);
		p.setInit(false);
		p.setPassword(false);
		p.setOverridable(true);
		return p;
	}
	/**
	 * The label limits this flag to separate-page image export, but nothing in this class enforces
	 * that condition.
	 */
	public static ReleaseParam createParamMaintainDocStructure() {

		ReleaseParam p = new ReleaseParam();
		p.setName("maintainDocumentStructure");
		p.setDisplayName("Create documents with multiple Filenet content elements (Applicable only when the Images Export level is set as \"export each page separately\")");
		p.setValue("false");
		p.setRequired(false);
		p.setInit(false);
		p.setPassword(false);
		p.setOverridable(true);
		return p;
	}

	/**
	 * Required and overridable, default "false", so documents are checked in without this flag
	 * unless a caller overrides it.
	 */
	public static ReleaseParam createParamCreateMinorVersion() {

		ReleaseParam p = new ReleaseParam();
		p.setName("createMinorVersion");
		p.setDisplayName("Check in documents as minor version (Minor versions typically denote an in-progress document)");
		p.setValue("false");
		p.setRequired(true);
		p.setInit(false);
		p.setPassword(false);
		p.setOverridable(true);
		return p;
	}
}
