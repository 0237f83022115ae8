/*
 * Defines the release parameter keys and default values for the release task side. It has the same
 * keys as the GUI copy, plus an output parameter key and a group of unprefixed defaults for URL,
 * user, password, host, document class, index field mapper and folder format.
 */
package scanserver.released.constants;

/**
 * The names and values shared with com.telnotra.p8.gui.ReleaseCommon are identical, including the P8
 * defaults. Change both classes together.
 */
public class ReleaseCommon {
	
	// constants used by the release task processor
	public static final String PARAM_THREADS = "ConcurrentThreads";
	public static final String PARAM_WS_URL = "WSURL";
	public static final String PARAM_WS_USERNAME = "WSUser";
	public static final String PARAM_WS_PASSWORD = "WSPassword";
	public static final String PARAM_HOSTNAME = "Hostname";
	public static final String PARAM_DOC_CLASS = "DocClass";
	public static final String PARAM_INDEX_FIELD_MAPPER = "IndexFieldMapper";
	public static final String PARAM_FOLDER_PATH_FORMAT = "FolderPathFormat";
	public static final String PARAM_UNFILE_DOCUMENTS = "UnfileDocuments";
	public static final String PARAM_CONNECT_TIMEOUT = "ConnectTimeout";
	public static final String PARAM_READ_TIMEOUT = "ReadTimeout";
	
	public static final String PARAM_DELETE_TEMP_FILES = "deleteTempFiles";
	public static final String PARAM_MAINTAIN_DOC_STRUCTURE = "maintainDocumentStructure";
	public static final String PARAM_CREATE_MINOR_VERSION = "createMinorVersion";
	
	/**
	 * Names an output value rather than an input setting and has no counterpart in the GUI class,
	 * so the rule about changing both classes does not reach it.
	 */
	public static final String OUTPARAM_FILENET_OBJECT_ID = "FilenetObjectIdOutput";
	
	// defaults
	public static final String DEF_MAX_THREADS = "1";
	/**
	 * These unprefixed defaults exist only in this class; the DEF_P8_ group below is the part
	 * mirrored in the GUI copy, and that group is what keeps the two classes in step.
	 */
	public static final String DEF_WS_URL = "http://203.0.113.82:9080";
	public static final String DEF_USERNAME = "icmadmin";
	public static final String DEF_PASSWORD = "changeme";
	public static final String DEF_HOSTNAME = "dbserver.example";
	public static final String DEF_DOC_CLASS_NAME = "NOINDEX";
	public static final String DEF_INDEX_FIELD_MAPPER = "";
	public static final String DEF_FOLDER_PATH_FORMAT = "FolderPathFormat";
	/**
	 * Same text as the GUI copy, which WsExecutor parses with Integer.parseInt, so these must stay
	 * plain integer strings for the two copies to agree.
	 */
	public static final String DEF_CONNECT_TIMEOUT = "30";
	public static final String DEF_READ_TIMEOUT = "120";

	public static final String PARAM_OBJECTSTORE = "ObjectStore";
	/**
	 * Default for PARAM_OBJECTSTORE just above; it and the rest of the DEF_P8_ group match the GUI
	 * class value for value.
	 */
	public static final String DEF_P8_OBJECTSTORE = "TARGET";
	public static final String DEF_P8_WS_URL = "http://203.0.113.79:9080/wsi/FNCEWS40MTOM";
	public static final String DEF_P8_USERNAME = "p8admin";
	public static final String DEF_P8_PASSWORD = "changeme";
	public static final String DEF_P8_DOC_CLASS_NAME = "Anselm";
	public static final String DEF_P8_INDEX_FIELD_MAPPER = "";
	public static final String DEF_P8_FOLDER_PATH_FORMAT = "";
}
