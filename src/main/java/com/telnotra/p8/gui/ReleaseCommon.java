/*
 * Holds the string keys under which release settings are named, plus default values kept as text.
 * WsExecutor parses the two timeout defaults with Integer.parseInt for every connector it builds,
 * so those must stay decimal integer strings.
 */
package com.telnotra.p8.gui;

public class ReleaseCommon {
	
    // constants used by the release task process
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
    
    public static final String PARAM_OBJECTSTORE = "ObjectStore";

    // defaults
    public static final String DEF_MAX_THREADS = "1";
    /**
     * WsExecutor reads these as 30 and 120 after parsing; text that is not an integer makes every
     * WsExecutor call fail with a NumberFormatException, rethrown as FilenetP8WebServiceException.
     */
    public static final String DEF_CONNECT_TIMEOUT = "30";
    public static final String DEF_READ_TIMEOUT = "120";

    public static final String DEF_P8_OBJECTSTORE = "TARGET";
    public static final String DEF_P8_WS_URL = "http://203.0.113.79:9080/wsi/FNCEWS40MTOM";
    public static final String DEF_P8_USERNAME = "p8admin";
    public static final String DEF_P8_PASSWORD = "changeme";
    public static final String DEF_P8_DOC_CLASS_NAME = "Anselm";
    public static final String DEF_P8_INDEX_FIELD_MAPPER = "";
    public static final String DEF_P8_FOLDER_PATH_FORMAT = "";
}
