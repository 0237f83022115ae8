package scanserver.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.model.UuidUtil;

import daltetec.util.ConfigurationProperty;

import scanserver.util.hibernate.ConfigurationProperties;

/**
 * Defines the server configuration properties together with their default values and descriptions.
 */
public class ServerProperties {

    private static final Logger logger = LogManager.getLogger(ServerProperties.class);

    /**
     * The default set of configuration properties.
     */
    public static final ConfigurationProperties DEFAULT_PROPERTIES = new ConfigurationProperties();

    /**
     * Defines a configuration property defining whether users will be allowed to login
     * twice using the same username. Default is true.
     */
    public static final String PARAM_ALLOW_SAME_USER_LOGINS = "allow_same_user_logins";
    private static final ConfigurationProperty PROP_ALLOW_SAME_USER_LOGINS = new ConfigurationProperty(
        PARAM_ALLOW_SAME_USER_LOGINS, "true",
        "Allow users to log into the system more than once.\r\n"
        + "If set to false, new logins will invalidate existing sessions.");

    /**
     * Determines whether batches are permanently deleted from the database.
     */
    public static final String PARAM_DELETE_BATCHES_PERMANENTLY = "delete.batches.permanently";
    private static final ConfigurationProperty PROP_DELETE_BATCHES_PERMANENTLY = new ConfigurationProperty(
        PARAM_DELETE_BATCHES_PERMANENTLY, "true",
        "Delete batches permanently. The default value is true.\r\n"
            + "This parameter determines whether batches are permanently deleted from the database when a batch deletion request is received."
    );

    /**
     * The value of this parameter determined how often in minutes the Batch cleanup should be executed
     */
    public static final String PARAM_BATCH_CLEANUP_PERIOD_MIN = "batch.cleanup.period.min";
    /**
     * Per its description, the cleanup is what removes finished and over-age batches. At 0 the
     * deletion thresholds below have nothing to act on.
     */
    private static final ConfigurationProperty PROP_BATCH_CLEANUP_PERIOD_MIN = new ConfigurationProperty(
        PARAM_BATCH_CLEANUP_PERIOD_MIN, "60",
        "Determines how often (in minutes) the Batch cleanup is executed. The default value is one hour (60 minutes).\r\n"
        + "The Batch cleanup removes from the system Batches that are finished\r\n"
        + "and Batches that are older than the configured age threshold.\r\n"
        + "A value of zero means that the Batch cleanup is deactivated.");

    /**
     * The value of this parameter determines by how many minutes we will keep finished batches
     */
    public static final String PARAM_BATCH_DELETION_THRESHOLD_MIN = "batch.deletion.threshold.min";
    /**
     * Unlike the cleanup period and the age threshold, zero does not switch this off. 0 makes a
     * batch eligible as soon as it is finished, and only a negative value disables deletion. 1440
     * is 24 × 60, one day.
     */
    private static final ConfigurationProperty PROP_BATCH_DELETION_THRESHOLD_MIN = new ConfigurationProperty(
        PARAM_BATCH_DELETION_THRESHOLD_MIN, "1440",
        "Finished Batches Deletion Threshold in minutes. The default is one day (1440 minutes).\r\n"
        + "If the given value is greater or equal to 0, then the system will delete\r\n"
        + "Batches that were finished the designated number of minutes ago.\r\n"
        + "If the given value is negative, then finished batches are not deleted.");


    /**
     * The value of this parameter determines a maximum age (in days) for batches - regardless of their state.
     */
    public static final String PARAM_BATCH_AGE_THRESHOLD = "batch.age.threshold";
    /**
     * Measured in days, while the neighbouring thresholds are in minutes. 0 disables it; 7 would
     * delete batches created more than a week ago, whatever their step or mode.
     */
    private static final ConfigurationProperty PROP_BATCH_AGE_THRESHOLD = new ConfigurationProperty(
        PARAM_BATCH_AGE_THRESHOLD, "0",
        "Batch Age Threshold in days.\r\n"
        + "Batches that were created before the given number of days will be deleted, "
        + "regardless of the step or mode that they are in. "
        + "The default value is zero, which means that the deletion is deactivated.");


    /**
     * The value of this parameter determines by how many minutes we will keep orphan batch folders
     */
    public static final String PARAM_BATCH_FOLDER_DELETION_THRESHOLD_MIN = "batch.folder.deletion.threshold.min";
    /**
     * Same convention as the finished-batch threshold: 0 still deletes and only a negative value
     * disables. Age is measured from the folder's last modification, not from batch creation.
     */
    private static final ConfigurationProperty PROP_BATCH_FOLDER_DELETION_THRESHOLD_MIN = new ConfigurationProperty(
        PARAM_BATCH_FOLDER_DELETION_THRESHOLD_MIN, "1440",
        "Orphan Batch Folder Deletion Threshold in minutes. The default is one day (1440 minutes).\r\n"
        + "If the given value is greater or equal to 0, then the system will delete\r\n"
        + "orphan Batch folders that were last modified before the designated number of minutes.\r\n"
        + "If the given value is negative, then orphan batch folders are not deleted.");

    /**
     * Defines the maximum number of concurrent image writes to disk.
     * NOTE: This parameter is CRITICAL for the performance of the system in high-load usage scenarios and should be carefully adjusted.
     */
    public static final String PARAM_MAX_IMAGE_WRITERS = "max.image.writers";
    /**
     * 0 means no limit, not zero writers. The description suggests 2 for a single spinning disk.
     */
    private static final ConfigurationProperty PROP_MAX_IMAGE_WRITERS = new ConfigurationProperty(
        PARAM_MAX_IMAGE_WRITERS, "0",
        "Maximum Concurrent Image Writers. The default value is 0 (e.g. no limit).\r\n"
        + "This parameter places a restriction on the number of concurrent image writes to disk. "
        + "Its value should be such, so that the disk is a) not overrun and b) not underutilized. "
        + "This parameter is directly related to the Queue Depth of the storage subsystem. "
        + "A value of 2 is fine for a typical spinning single-disk storage system.\r\n"
        + "Specifying a value of 0 (zero) removes the restriction, "
        + "which is recommended for SSD disks or fast SAN/NAS systems.\r\n"
        + "NOTE: This parameter is CRITICAL for the performance of the system in high-load usage scenarios and should be carefully adjusted.");

    /**
     * If true, administrative actions will be logged in the AuditLog table.
     */
    public static final String PARAM_AUDIT_LOGGING_ENABLED = "audit.logging.enabled";
    private static final ConfigurationProperty PROP_AUDIT_LOGGING_ENABLED = new ConfigurationProperty(
        PARAM_AUDIT_LOGGING_ENABLED, "false",
        "Whether to keep an audit log of administrative actions. The default value is false.\r\n"
        + "The audit log is kept in table AuditLog in the system database.");

    /**
     * If true, stats for documents will be kept in tables StatsBatchSession and StatsNodeSession.
     */
    public static final String PARAM_STATS_DOCUMENTS_ENABLED = "stats.documents.enabled";
    private static final ConfigurationProperty PROP_STATS_DOCUMENTS_ENABLED = new ConfigurationProperty(
        PARAM_STATS_DOCUMENTS_ENABLED, "true",
        "Whether to keep statistics for documents in StatsBatchSession and StatsNodeSession tables.\r\n"
        + "The default value is true. If this is set to false, no statistics on documents are retained.");

    public static final String PARAM_BATCH_FILTER_CLASSES = "batch.filter.classes";

    public static final String PARAM_TESSERACT_BASE_DIR = "tesseract.base.dir";

    /**
     * Defines the directory under which the Tesseract archive files are found.
     */
    public static final ConfigurationProperty PROP_TESSERACT_BASE_DIR = new ConfigurationProperty(
        PARAM_TESSERACT_BASE_DIR, "",
        "The directory under which the Tesseract archive files are found. The directory can be given as an absolute path, or "
        + "as a path relative to the web application's path. If this property is empty, then the directory "
        + "<installation directory>/add-ons/ocr-data will be used.");

    /**
     * Defines how often (in seconds) the concurrent users are reported and logged to the audit file.
     */
    public static final String PARAM_LICENSE_AUDIT_PERIOD_SEC = "concurrent.users.audit.period.sec";
    /**
     * The key string does not follow the constant's name, so search for the string when tracing
     * its use. 0 disables auditing; any other value is documented to be at least 60 seconds.
     */
    public static final ConfigurationProperty PROP_LICENSE_AUDIT_PERIOD_SEC = new ConfigurationProperty(
        PARAM_LICENSE_AUDIT_PERIOD_SEC, "0",
        "Determines how often (in seconds) the concurrent users are reported and logged to the audit file.\r\n"
        + "The default value is 0, which means that auditing is disabled. The period cannot be less than 60 sec.");


    /**
     * Parameter defining the maximum allowed time difference between client and server.
     */
    public static final String PARAM_TIMESTAMP_DIFFERENCE_THRESHOLD = "timestamp.difference.threshold.seconds";
    /**
     * 300 seconds is 5 minutes. 0 turns the check off rather than demanding exact agreement.
     */
    public static final ConfigurationProperty PROP_TIMESTAMP_DIFFERENCE_THRESHOLD = new ConfigurationProperty(
        PARAM_TIMESTAMP_DIFFERENCE_THRESHOLD, "300",
        "Certain requests sent by the clients include the client's timestamp. The sever may reject requests where"
        + "the time difference between the client and the server is greater than the configured threshold.\r\n"
        + "The threshold is given in seconds and the default value is 5 minutes, or 300 seconds.\r\n"
        + "To disable the timestamp check, set the parameter to 0.");

    /**
     * Configuration property holding the preference about the exception details that should be sent to the client application.
     */
    private static final String PARAM_CLIENT_SHOW_ERROR_DETAILS = "scanapp.client.show_error_details";
    private static final ConfigurationProperty PROP_CLIENT_SHOW_ERROR_DETAILS = new ConfigurationProperty(
        PARAM_CLIENT_SHOW_ERROR_DETAILS, "true",
        "Global client configuration - Show error details. Default value is true.\r\n"
        + "This parameter determines whether full error details will be shown to the client when an error occurs."
    );

    /**
     * Configuration property determining after how many failed heartbeat requests the client considers communication lost.
     */
    private static final String PARAM_CLIENT_MAX_FAIL_COMM_ATTEMPTS = "scanapp.client.max_failed_communication_attempts";
    /**
     * Documented range 1 to 20. At the default of 1, the first failed heartbeat already shows the
     * error.
     */
    private static final ConfigurationProperty PROP_CLIENT_MAX_FAIL_COMM_ATTEMPTS = new ConfigurationProperty(
        PARAM_CLIENT_MAX_FAIL_COMM_ATTEMPTS, "1",
        "Global client configuration - Maximum failed communication attempts. Default value is 1.\r\n"
        + "This parameter determines after how many failed heartbeat requests, the client will consider "
        + "that communication with the server is temporarily lost and display an error message.\r\n"
        + "Valid values are 1 to 20."
    );


    /**
     * Configuration property determining the amount of inactivity in minutes, after which a client is considered to have timed out.
     */
    private static final String PARAM_CLIENT_INACTIVITY_TIMEOUT = "scanapp.client.inactivity_timeout";
    /**
     * 0 means no forced logout. The documented range is 0 to 500 minutes.
     */
    private static final ConfigurationProperty PROP_CLIENT_INACTIVITY_TIMEOUT = new ConfigurationProperty(
        PARAM_CLIENT_INACTIVITY_TIMEOUT, "0",
        "Global client configuration - Inactivity timeout in minutes. Default value is 0.\r\n"
        + "This parameter determines after how many minutes of inactivity, the client will be forced to logout.\r\n"
        + "Valid values are 0 to 500."
    );


    /**
     * Configuration property determining the default DPI of a page when there is no resolution information in an image.
     */
    private static final String PARAM_CLIENT_DEFAULT_PAGE_DPI = "scanapp.client.default_page_dpi";
    private static final ConfigurationProperty PROP_CLIENT_DEFAULT_PAGE_DPI = new ConfigurationProperty(
        PARAM_CLIENT_DEFAULT_PAGE_DPI, "200",
        "Global client configuration - Default page DPI. Default value is 200.\r\n"
        + "This parameter specifies the value to use as a page's resolution (DPI) "
        + "when the image source does not provide this information."
    );

    /**
     * Configuration property determining whether indexing field values should be evaluated before being displayed.
     */
    private static final String PARAM_CLIENT_INDEXING_EVAL_FIELD_VALUES = "scanapp.client.indexing_evaluate_field_values";
    private static final ConfigurationProperty PROP_CLIENT_INDEXING_EVAL_FIELD_VALUES = new ConfigurationProperty(
        PARAM_CLIENT_INDEXING_EVAL_FIELD_VALUES, "false",
        "Global client configuration - Indexing panel should evaluate assigned field values. Default value is false.\r\n"
        + "This parameter determines whether field values should be treated as expressions and "
        + "evaluated when loading them on the indexing panel."
    );


    /**
     * Whether the client audits a Batch when it is suspended or closed.
     */
    public static final String PARAM_CLIENT_BATCH_AUDIT = "scanapp.client.batch_audit";
    private static final ConfigurationProperty PROP_CLIENT_BATCH_AUDIT = new ConfigurationProperty(
        PARAM_CLIENT_BATCH_AUDIT, "false",
        "Global client configuration - Enable Batch audit. Default value is false.\r\n"
        + "This parameter determines whether the client will transmit audit information to the server, "
        + "whenever a Batch is suspended or closed."
    );

    /**
     * the maximum allowed size (in pixels) of the Job image.
     */
    public static final String PARAM_MAX_JOB_IMAGE_EDGE = "scanapp.client.max_job_image_edge";
    /**
     * Applies to width and height alike: an 800 × 400 image exceeds the default 512 on its width.
     */
    private static final ConfigurationProperty PROP_CLIENT_MAX_JOB_IMAGE_EDGE = new ConfigurationProperty(
        PARAM_MAX_JOB_IMAGE_EDGE, "512",
        "Global client configuration - Maximum edge size for a Job image in pixels. Default value is 512.\r\n"
        + "This parameter determines the maximum allowed edge (width or height) of an image assigned to a Job."
    );


    /**
     * Whether the user defined Task Filter is persisted on the database.
     */
    public static final String PARAM_PERSIST_USER_BATCH_FILTER = "scanapp.client.persist_batch_filter";
    private static final ConfigurationProperty PROP_CLIENT_PERSIST_USER_BATCH_FILTER = new ConfigurationProperty(
        PARAM_PERSIST_USER_BATCH_FILTER, "true",
        "Global client configuration - Persist user defined Task Filter. Default value is true.\r\n"
        + "This parameter determines whether the user defined Task Filter is persisted on the database, "
        + "so that it can be reused when the user logins again."
    );


    /**
     * Parameter determining the behavior of public API functions regarding page coordinates and sizes.
     */
    public static final String PARAM_USE_RELATIVE_PAGE_COORDINATES_AND_POINT_SIZE
            = "scanapp.client.use_relative_page_coordinates_and_point_size";
    /**
     * The constant name drops "and point size" from the key. The one flag switches both
     * coordinates (relative or absolute) and sizes (points or pixels) together.
     */
    private static final ConfigurationProperty PROP_USE_RELATIVE_PAGE_COORDINATES = new ConfigurationProperty(
        PARAM_USE_RELATIVE_PAGE_COORDINATES_AND_POINT_SIZE, "true",
        "Global configuration - Use relative page coordinates for Annotations and BarcodeData. Default value is true.\r\n"
        + "This parameter determines the behavior of the public API functions that have to do with "
        + "coordinates and sizes in Annotations and BarcodeData. "
        + "By default these functions return relative coordinates, relative width or height "
        + "and stroke, outline or font size in points. "
        + "If this parameter is set to false, then they return absolute coordinates, absolute width or height "
        + "and stroke, outline or font size in pixels."
    );

    /**
     * Parameter defining whether check scanning with SilverBuller Ranger is enabled
     */
    public static final String PARAM_USE_CHECK_SCANNING = "scanapp.client.use_check_scanning";
    public static final ConfigurationProperty PROP_USE_CHECK_SCANNING = new ConfigurationProperty(
        PARAM_USE_CHECK_SCANNING, "false",
        "Whether check scanning with SilverBuller Ranger is enabled. The default value is false.");


    /**
     * Parameter holding the SilverBullet Ranger configuration.
     */
    public static final String PARAM_RANGER_CONFIG = "scanapp.client.ranger_config";
    public static final ConfigurationProperty PROP_RANGER_CONFIG = new ConfigurationProperty(
        PARAM_RANGER_CONFIG, "{}",
        "SilverBullet Ranger configuration");


    /**
     * Parameter determining whether Scanner Imprinting is enabled
     */
    public static final String PARAM_SCANNER_IMPRINTING = "scanapp.client.scanner_imprinting";
    private static final ConfigurationProperty PROP_SCANNER_IMPRINTING = new ConfigurationProperty(
        PARAM_SCANNER_IMPRINTING, "false",
        "Set to true to enable scanner imprinting handling. "
        + "If false the application will not handle imprinting although it might still take place based on the scanner configuration."
    );


    /**
     * Parameter defining the maximum number of Tasks that can be displayed in Open Tasks and Select Next Task lists.
     */
    public static final String PARAM_TASKS_LIST_MAX_RESULTS = "scanapp.client.tasks_list_max_results";
    /**
     * -1 lifts the limit. The Batch Manager limit below uses the same convention.
     */
    private static final ConfigurationProperty PROP_TASKS_LIST_MAX_RESULTS = new ConfigurationProperty(
        PARAM_TASKS_LIST_MAX_RESULTS, "1000",
        "Determines the maximum number of tasks that can be displayed in "
        + "the Open task dialog, Select next indexing task dialog and in the Home Display Tasks lists.\r\n"
        + "The default value is 1000. You may set it to -1, "
        + "in order to allow the lists to display all available tasks."
    );


    /**
     * Parameter that determines what custom node fields will be shown in the system.
     */
    public static final String PARAM_NODE_CUSTOM_FIELDS = "scanapp.client.node_custom_fields";
    private static final ConfigurationProperty PROP_NODE_CUSTOM_FIELDS = new ConfigurationProperty(
        PARAM_NODE_CUSTOM_FIELDS, "",
        "Determines which custom node fields are enabled so that they can be seen by the users.\r\n"
        + "A comma separated list of the custom field names may be provided, "
        + "for example \"customInt1,customDate1\".\r\n"
        + "By default, all custom node fields are disabled.");

    /**
     * Parameter that determines what custom node fields labels will be shown in the system; they correspond to the enabled custom fields.
     */
    public static final String PARAM_NODE_CUSTOM_FIELD_LABELS = "scanapp.client.node_custom_field_labels";
    /**
     * Labels pair with scanapp.client.node_custom_fields by position. With fields
     * "customInt1,customDate1", the second label is the one shown for customDate1.
     */
    private static final ConfigurationProperty PROP_NODE_CUSTOM_FIELD_LABELS = new ConfigurationProperty(
        PARAM_NODE_CUSTOM_FIELD_LABELS, "",
        "Determines the labels that the user will see, for the enabled custom node fields.\r\n"
        + "A comma separated list may be provided, where the order corresponds to the order of fields\r\n"
        + "in parameter scanapp.client.node_custom_fields.");


    /**
     * Parameter defining the maximum number of Tasks that can be displayed in Batch Manager dialog.
     */
    public static final String PARAM_BATCH_MANAGER_MAX_RESULTS = "scanapp.client.batch_manager_max_results";
    private static final ConfigurationProperty PROP_BATCH_MANAGER_MAX_RESULTS = new ConfigurationProperty(
        PARAM_BATCH_MANAGER_MAX_RESULTS, "1000",
        "Determines the maximum number of tasks that can be displayed in the Batch Manager dialog.\r\n"
        + "The default value is 1000. You may set it to -1, in order to allow the Batch Manager dialog "
        + "to display all available tasks."
    );


    /**
     * Defines the format for the node's create date.
     */
    public static final String PARAM_NODE_CREATEDATE_FORMAT = "scanapp.client.node_createdate_format";
    private static final ConfigurationProperty PROP_NODE_CREATEDATE_FORMAT = new ConfigurationProperty(
        PARAM_NODE_CREATEDATE_FORMAT, "",
        "Determines the display format for a node's creation date.");

    /**
     * Defines the format for the node's locked date.
     */
    public static final String PARAM_NODE_LOCKEDDATE_FORMAT = "scanapp.client.node_lockeddate_format";
    private static final ConfigurationProperty PROP_NODE_LOCKEDDATE_FORMAT = new ConfigurationProperty(
        PARAM_NODE_LOCKEDDATE_FORMAT, "",
        "Determines the display format for a node's locked on date.");

    /**
     * Defines the format for the node's custom date 1.
     */
    public static final String PARAM_NODE_CUSTOMDATE1_FORMAT = "scanapp.client.node_customdate1_format";
    private static final ConfigurationProperty PROP_NODE_CUSTOMDATE1_FORMAT = new ConfigurationProperty(
        PARAM_NODE_CUSTOMDATE1_FORMAT, "",
        "Determines the display format for a node's customDate1 field.");

    /**
     * Defines the format for the node's custom date 2.
     */
    public static final String PARAM_NODE_CUSTOMDATE2_FORMAT = "scanapp.client.node_customdate2_format";
    private static final ConfigurationProperty PROP_NODE_CUSTOMDATE2_FORMAT = new ConfigurationProperty(
        PARAM_NODE_CUSTOMDATE2_FORMAT, "",
        "Determines the display format for a node's customDate2 field.");

    /**
     * Defines the format for the node's custom date 3.
     */
    public static final String PARAM_NODE_CUSTOMDATE3_FORMAT = "scanapp.client.node_customdate3_format";
    private static final ConfigurationProperty PROP_NODE_CUSTOMDATE3_FORMAT = new ConfigurationProperty(
        PARAM_NODE_CUSTOMDATE3_FORMAT, "",
        "Determines the display format for a node's customDate3 field.");

    /**
     * Displays a warning to clients upon login, when the consumption of volume licenses has reached this percentage.
     * 0 disables the warning.
     */
    public static final String PARAM_VOLUME_LICENSE_CONSUME_WARN_RATIO = "scanapp.client.volume_license_consume_warn_ratio";
    /**
     * Despite "ratio" in the key, the value is a percentage: 95 means warn at 95 %, not at 0.95. 0
     * disables the warning.
     */
    private static final ConfigurationProperty PROP_VOLUME_LICENSE_CONSUME_WARN_RATIO = new ConfigurationProperty(
        PARAM_VOLUME_LICENSE_CONSUME_WARN_RATIO, "95",
        "Displays a warning to clients upon login, when the consumption of volume licenses has reached this percentage. "
        + "0 disables the warning.");

    /**
     * Parameter that makes the Scan Live Preview window resizeable to allow full resolution page previews
     */
    public static final String PARAM_FULL_SIZE_PREVIEW = "scanapp.client.full_size_preview";
    private static final ConfigurationProperty PROP_FULL_SIZE_PREVIEW = new ConfigurationProperty(
        PARAM_FULL_SIZE_PREVIEW, "false",
        "Determines whether the Scan Live Preview window can be resized to display a full size preview of the scanned image.\r\n"
        + "If set to true, more memory and CPU will be utilized in order to display large thumbnails.\r\n"
        + "The default value is false and in this case the Scan Live Preview window can still be resized, but the size of\r\n"
        + "the displayed thumbnail is limited."
    );

    /**
     * Parameter that determines the name of the font that will be used by the Thick Client
     */
    public static final String PARAM_CLIENT_FONT = "scanapp.client.font";
    private static final ConfigurationProperty PROP_CLIENT_FONT = new ConfigurationProperty(
        PARAM_CLIENT_FONT, "",
        "Determines the name of the font used by the Thick Client."
    );

    /**
     * Parameter that determines the size of the font that will be used by the Thick Client
     */
    public static final String PARAM_CLIENT_FONT_SIZE = "scanapp.client.font_size";
    private static final ConfigurationProperty PROP_CLIENT_FONT_SIZE = new ConfigurationProperty(
        PARAM_CLIENT_FONT_SIZE, "",
        "Determines the size of the font used by the Thick Client."
    );

    /**
     * Parameter can define the max thumb size of images to display.
     */
    public static final String PARAM_MAX_THUMB_SIZE = "scanapp.client.max_thumb_size";
    private static final ConfigurationProperty PROP_MAX_THUMB_SIZE = new ConfigurationProperty(
        PARAM_MAX_THUMB_SIZE, "400",
        "Sets the maximum size of page thumbnails."
    );


    /**
     * Whether we attempt to connect to CCT service on startup and also provide CCT status to the user.
     */
    public static final String PARAM_USE_CCT = "scanapp.client.html.use_cct";
    private static final ConfigurationProperty PROP_HTML_CLIENT_USE_CCT = new ConfigurationProperty(
        PARAM_USE_CCT, "true",
        "Whether HTML Client will use CCT or not.\r\n"
        + " If true, the client will attempt to connect to CCT service on startup and"
        + " will also provide and indicator to the user about the connection status. If false, then no indication whatsoever is given to the user."
        + " The HTML Client works totally independently."
    );

    /**
     * Whether we should demand having the CCT service detected and running during Startup
     */
    public static final String PARAM_REQUIRE_CCT_ON_STARTUP = "scanapp.client.html.require_cct_on_startup";
    private static final ConfigurationProperty PROP_HTML_CLIENT_REQUIRE_CCT_ON_STARTUP = new ConfigurationProperty(
        PARAM_REQUIRE_CCT_ON_STARTUP, "false",
        "Whether the CCT service should be detected and running during initialization. \r\n"
            + "If true, then the HTML Client will block until CCT becomes available. "
            + "If CCT becomes unavailable at a later point (e.g. after startup), the client will continue to work. "
            + "This flag only sets the initial state. "
            + "Default value: false"
    );

    /**
     * The number of milliseconds that we allocate to detect whether CCT service is running or not
     */
    public static final String PARAM_INITIAL_CCT_DETECT_DELAY_MS = "scanapp.client.html.initial_cct_detect_delay_ms";
    /**
     * 3000 ms is 3 seconds. Per the description it only matters when require_cct_on_startup is
     * true.
     */
    private static final ConfigurationProperty PROP_HTML_CLIENT_INITIAL_CCT_DETECT_DELAY_MS = new ConfigurationProperty(
            PARAM_INITIAL_CCT_DETECT_DELAY_MS, "3000",
        "Number on milliseconds that are allowed to detect whether CCT service is running or not before displaying "
        + "a blocking window on top of the HTML Client that prompts the user to download it. "
        + "This parameter only makes sense if RequireCCTOnStartup is true. "
        + "Default value: 3000"
    );

    /**
     * Whether to prompt the user to download and install CCT if it is not found during initialization
     */
    public static final String PARAM_PROMPT_FOR_CCT_DOWNLOAD = "scanapp.client.html.prompt_for_cct_download";
    /**
     * Works together with require_cct_on_startup. Require true with prompt true offers a download
     * link on the blocking prompt. Require false with prompt true shows a notification. Require
     * true with prompt false blocks without offering a link.
     */
    private static final ConfigurationProperty PROP_HTML_CLIENT_PROMPT_FOR_CCT_DOWNLOAD = new ConfigurationProperty(
        PARAM_PROMPT_FOR_CCT_DOWNLOAD, "false",
        "Whether to prompt the user to download and install CCT if not found during initialization.\r\n"
            + "If RequireCCTOnStartup is true, the user will get offered a download link of CCT on the CCT required prompt. "
            + "If RequireCCTOnStartup is false and PromptForCCTDownload is true then a notification is being displayed to the user "
            + "with the download link of CCT. "
            + "Default value: false. If RequireCCTOnStartup is true but PromptForCCTDownload is false then the application will block "
            + "if it doesn't detect CCT but it will not offer a link to download it. Use this configuration if you require CCT "
            + "but want to control when and how the users install CCT in their local machines or when users do not have installation permissions."
    );

    /**
     * If set, this is the url from where the CCT redistributable can be downloaded.
     */
    public static final String PARAM_CCT_URL = "scanapp.client.html.cct_url";
    /**
     * A value that does not start with http is appended to the HTML Client static files root
     * instead of being used as given.
     */
    private static final ConfigurationProperty PROP_HTML_CLIENT_CCT_URL = new ConfigurationProperty(
        PARAM_CCT_URL, "",
        "This is the OpenText/Captiva cloud toolkit runtime re-distributable. "
            + "Provide a fully qualified url starting with http, otherwise the url will be appended to the HTML Client static files root."
    );

    /**
     * Configuration property determining whether to attempt to reuse the established CCT session (if any).
     */
    public static final String PARAM_REUSE_CCT_SESSION = "scanapp.client.html.reuse_cct_session";
    private static final ConfigurationProperty PROP_HTML_CLIENT_REUSE_CCT_SESSION = new ConfigurationProperty(
        PARAM_REUSE_CCT_SESSION, "true",
        "Whether the HTML Client will attempt to reuse an established CCT session or create a new one upon initialization."
    );


    /**
     * Parameter that determines whether to disable the out-of-paper handling that takes place when scanning.
     */
    public static final String PARAM_DISABLE_OOP_HANDLING = "scanapp.client.html.disable_oop_handling";
    private static final ConfigurationProperty PROP_HTML_CLIENT_DISABLE_OOP_HANDLING = new ConfigurationProperty(
        PARAM_DISABLE_OOP_HANDLING, "false",
        "Whether to disable automatic handling of out-of-paper when scanning.\r\n"
        + "Default value is true. Set it to false to have the scanner stop when it goes out of paper."
    );

    /**
     * Parameter that determines whether to disable the automatic ADF detection that is used to decide
     * whether the out-of-paper handling should be disabled.
     */
    public static final String PARAM_DISABLE_ADF_DETECTION_FOR_OOP = "scanapp.client.html.disable_adf_detection_for_oop";
    private static final ConfigurationProperty PROP_HTML_CLIENT_DISABLE_ADF_DETECTION_FOR_OOP = new ConfigurationProperty(
        PARAM_DISABLE_ADF_DETECTION_FOR_OOP, "false",
        "Whether to disable the automatic detection of ADF (Automatic Document Feeder) for the reason of determining whether "
        + "the out-of-paper handling should be disabled. "
        + "The out-of-paper handling fails to perform properly with scanners that have both a flatbed and ADF. "
        + "In order to disable the OOP handling for those scanners we need to detect whether the ADF is "
        + "really used or not; yet some scanners may fail to report that properly. "
        + "If this happens, the OOP is permanently disabled, something that is not desirable in most cases. "
        + "Setting this to true allows the OOP handling to operate as expected."
    );

    /**
     * Parameter that determines whether on scan start the scanner will attempt to
     * use the flatbed if ADF is OOP.
     */
    public static final String PARAM_SCAN_FROM_FLATBED_IF_ADF_IS_OOP = "scanapp.client.html.scan_from_flatbed_if_adf_is_oop";
    private static final ConfigurationProperty PROP_HTML_CLIENT_SCAN_FROM_FLATBED_IF_ADF_IS_OOP = new ConfigurationProperty(
        PARAM_SCAN_FROM_FLATBED_IF_ADF_IS_OOP, "false",
        "If the scanner has both ADF and Flatbed, this option will trigger attempting to scan from the Flatbed "
        + "if the ADF is out of paper on scan start."
    );

    /**
     * The maximum number of server operations that are allowed to execute concurrently.
     */
    public static final String PARAM_MAX_CONCURRENT_SERVER_OPS = "scanapp.client.html.max_concurrent_server_ops";
    /**
     * Caps concurrent RPC requests from one HTML client; the default allows 3.
     */
    private static final ConfigurationProperty PROP_HTML_CLIENT_MAX_CONCURRENT_SERVER_OPS = new ConfigurationProperty(
        PARAM_MAX_CONCURRENT_SERVER_OPS, "3",
        "This is the maximum number of concurrent RPC requests allowed, e.g. invocations of dispatch.invokeOnServer()."
    );


    /**
     * Parameter that determines if the client should send server any logging info, like logging.warn() traces.
     */
    public static final String PARAM_LOG_TO_SERVER = "scanapp.client.html.log_to_server";
    private static final ConfigurationProperty PROP_HTML_CLIENT_LOG_TO_SERVER = new ConfigurationProperty(
        PARAM_LOG_TO_SERVER, "true",
        "Whether client logging is directed to server or not. Default value: true"
    );

    /**
     * A context id string that is being sent to the server on LogToServer calls.
     */
    public static final String PARAM_LOG_TO_SERVER_CONTEXT_ID = "scanapp.client.html.log_to_server_context_id";
    private static final ConfigurationProperty PROP_HTML_CLIENT_LOG_TO_SERVER_CONTEXT_ID = new ConfigurationProperty(
        PARAM_LOG_TO_SERVER_CONTEXT_ID, "",
        "This is a string that is sent to the server when remote logging is enabled.\r\n"
        + "It is used in the server's log4j setup to distinguish logging arriving from clients. "
        + "If you leave this empty it defaults to the client internal IP address. "
        + "In production environment it may make sense to set this to a user-id or another context value "
        + "that may help in identifying the browser/user/session that is sending the logging information."
    );


    /**
     * Parameter defining the base color to be used for the HTML Client theme.
     */
    public static final String PARAM_THEME_CONFIG_BASE_COLOR = "scanapp.client.html.theme_config_base_color";
    private static final ConfigurationProperty PROP_HTML_CLIENT_THEME_CONFIG_BASE_COLOR = new ConfigurationProperty(PARAM_THEME_CONFIG_BASE_COLOR, "",
        "HTML Color code for the base color of the HTML Client theme. Most elements will use this color."
        );


    /**
     * Parameter defining if the HTMLClient should use custom logo
     */
    public static final String PARAM_CUSTOM_LOGO = "scanapp.client.html.custom_logo";
    private static final ConfigurationProperty PROP_HTML_CLIENT_CUSTOM_LOGO = new ConfigurationProperty(
        PARAM_CUSTOM_LOGO, "",
        "URL of an image to be used as a custom logo. It can be relative or absolute"
        + " and the formats supported are PNG and SVG.");


    /**
     * Parameter that toggles the Search toolbar icon and functionality.
     */
    public static final String PARAM_SUPPORTS_SEARCH = "scanapp.client.html.supports_search";
    private static final ConfigurationProperty PROP_HTML_CLIENT_SUPPORTS_SEARCH = new ConfigurationProperty(
            PARAM_SUPPORTS_SEARCH, "false",
            "Responsible for toggling the Search toolbar icon and functionality.");

    /**
     * Parameter that sets the maximum size in MB for the images/rendition cache.
     */
    public static final String PARAM_RENDCACHE_SIZE_MB = "scanapp.client.html.rendcache_size_mb";
    /**
     * 100 MB by default, and separate from the scanning cache below.
     */
    private static final ConfigurationProperty PROP_HTML_CLIENT_RENDCACHE_SIZE_MB = new ConfigurationProperty(
            PARAM_RENDCACHE_SIZE_MB, "100",
            "Cache size in MB for images/rendition in HTML Client memory.");

    /**
     * The size in MB of the cache used while scanning on the CCT.
     */
    public static final String PARAM_CCTCACHE_SIZE_MB = "scanapp.client.html.cctcache_size_mb";
    /**
     * 0 disables this cache. Per the description it is only used for 8-bit images.
     */
    private static final ConfigurationProperty PROP_HTML_CLIENT_CCTCACHE_SIZE_MB = new ConfigurationProperty(
            PARAM_CCTCACHE_SIZE_MB, "100",
            "Cache size in MB for images in HTML Client memory while scanning; used only for 8-bit images.\r\n"
            + "Set to zero (0) to disable cache.");

    /**
     * Parameter that sets if stack traces are displayed in HTML Client error dialogs.
     */
    public static final String PARAM_SHOW_STACK_TRACES = "scanapp.client.html.show_stack_traces";
    private static final ConfigurationProperty PROP_HTML_CLIENT_SHOW_STACK_TRACES = new ConfigurationProperty(
            PARAM_SHOW_STACK_TRACES, "true",
            "Use this if stack traces should be shown in HTML Client error dialogs.");


    /**
     * Whether to use AgGrid Licensed Enterprise features or not
     */
    public static final String PARAM_USE_AGGRID_ENTERPRISE = "scanapp.client.html.use_aggrid_enterprise";
    /**
     * Per the description, true alone is not enough; the matching license property must also be
     * enabled.
     */
    private static final ConfigurationProperty PROP_HTML_CLIENT_USE_AGGRID_ENTERPRISE = new ConfigurationProperty(
        PARAM_USE_AGGRID_ENTERPRISE, "true",
        "Use the Licensed Enteprise features of AgGrid for the BatchManager dialog (and elsewhere) or not. \r\n"
        + "This enables the advanced BatchManager table features (Enterprise features of the AgGrid third party Dynamic Grid Component).\r\n"
        + "NOTE: Besides setting this to 'true', the assosiated License property is also required to be enabled "
        + "in order for these features to get enabled."
    );


    /**
     * Define which columns to include in the HTML Client Batch Manager dialog.
     */
    public static final String PARAM_BATCH_MANAGER_COLUMNS_LIST = "scanapp.client.html.batch_manager_columns_list";
    private static final ConfigurationProperty PROP_HTML_CLIENT_BATCH_MANAGER_COLUMNS_LIST = new ConfigurationProperty(
        PARAM_BATCH_MANAGER_COLUMNS_LIST, "",
        "Configure which columns will be displayed in the Batch Manager Dialog. "
        + "Type in each column name separated by comma. "
        + "(nodetype, nodeid, nodeorder, parentid, batchid, batchname, description, jobid, jobname, foldercount, documentcount, "
        + "pagecount, creator, creatorgroup, createddate, priority, queue, mode, status, lockedby, lockeddate, splitfrombatchid, "
        + "copiedfrombatchid, privatebatch, newbatch, uploadstate)"
        + "Leave it empty to display all columns."
    );


    /**
     * Option to lock the order of Batch Manager columns.
     */
    public static final String PARAM_BATCH_MANAGER_COLUMNS_LOCK_ORDER = "scanapp.client.html.batch_manager_columns_lock_order";
    private static final ConfigurationProperty PROP_HTML_CLIENT_BATCH_MANAGER_COLUMNS_LOCK_ORDER = new ConfigurationProperty(
        PARAM_BATCH_MANAGER_COLUMNS_LOCK_ORDER, "false",
        "Whether to lock the order of the columns of the Batch Manager Dialog. "
        + "Set 'true' to lock, 'false' to unlock."
    );


    /**
     * Define which columns to group by by default in the HTML Client Batch Manager dialog.
     */
    public static final String PARAM_BATCH_MANAGER_GROUPED_COLUMNS = "scanapp.client.html.batch_manager_grouped_columns";
    /**
     * Takes the same column names as batch_manager_columns_list, comma separated.
     */
    private static final ConfigurationProperty PROP_HTML_CLIENT_BATCH_MANAGER_GROUPED_COLUMNS = new ConfigurationProperty(
        PARAM_BATCH_MANAGER_GROUPED_COLUMNS, "",
        "Configure which columns will be grouped by default in Batch Manager for all clients. "
        + "Type in each column name separated by comma."
        + "(nodetype, nodeid, nodeorder, parentid, batchid, batchname, description, jobid, jobname, foldercount, documentcount, "
        + "pagecount, creator, creatorgroup, createddate, priority, queue, mode, status, lockedby, lockeddate, splitfrombatchid, "
        + "copiedfrombatchid, privatebatch, newbatch, uploadstate)"
    );


    /**
     * Whether to show the groups header or not in HTML client Batch Manager dialog.
     */
    public static final String PARAM_BATCH_MANAGER_SHOW_GROUPING = "scanapp.client.html.batch_manager_show_grouping";
    private static final ConfigurationProperty PROP_HTML_CLIENT_BATCH_MANAGER_SHOW_GROUPING = new ConfigurationProperty(
        PARAM_BATCH_MANAGER_SHOW_GROUPING, "true",
        "Whether the Batch Manager will show the groups header or not by default."
    );


    /**
     * Whether to collapse or expand the defined row groups in HTML client Batch Manager dialog.
     */
    public static final String PARAM_BATCH_MANAGER_GROUPS_COLLAPSED = "scanapp.client.html.batch_manager_groups_collapsed";
    private static final ConfigurationProperty PROP_HTML_CLIENT_BATCH_MANAGER_GROUPS_COLLAPSED = new ConfigurationProperty(
        PARAM_BATCH_MANAGER_GROUPS_COLLAPSED, "false",
        "Whether the Batch Manager will expand or collapsed the configured row groups by default or not."
    );


    /**
     * Whether to enable the Home Tab for the HTML clients or not.
     */
    public static final String PARAM_HOMEVIEW_ENABLED = "scanapp.client.html.homeview_enabled";
    private static final ConfigurationProperty PROP_HTML_CLIENT_HOMEVIEW_ENABLED = new ConfigurationProperty(
        PARAM_HOMEVIEW_ENABLED, "false",
        "Whether the Home Tab will be enabled or not."
    );


    /**
     * Define the default View Mode of the HTML Client Image Viewers.
     */
    public static final String PARAM_DEFAULT_IMAGEVIEWER_SIZE = "scanapp.client.html.default_imageviewer_size";
    private static final ConfigurationProperty PROP_HTML_CLIENT_DEFAULT_IMAGEVIEWER_SIZE = new ConfigurationProperty(
        PARAM_DEFAULT_IMAGEVIEWER_SIZE, "fitPage",
        "Sets the default View Mode of the Image Viewers. Possible string values: "
        + "\"fitPage\" - Fits the image to the width or the height, whichever is bigger, to the Image Viewer. "
        + "\"fitWidth\" - Fits the image to the width of the Image Viewer. "
        + "\"actualSize\" - Displays the full (100%) size of the image"
    );


    /**
     * Whether to enable default browser's context menu in indexing input controls.
     */
    public static final String PARAM_DEFAULT_BROWSER_CONTEXT_MENU_IN_INDEXING
        = "scanapp.client.html.default_browser_context_menu_in_indexing";
    private static final ConfigurationProperty PROP_HTML_CLIENT_DEFAULT_BROWSER_CONTEXT_MENU_IN_INDEXING = new ConfigurationProperty(
        PARAM_DEFAULT_BROWSER_CONTEXT_MENU_IN_INDEXING, "false",
        "Whether the default browser context menu should be allowed in input controls in indexing"
    );


    /**
     * Add Keyboard Shortcuts entries to the HTML Client.
     */
    public static final String PARAM_KEYBOARD_SHORTCUTS = "scanapp.client.html.keyboard_shortcuts";
    private static final ConfigurationProperty PROP_HTML_CLIENT_KEYBOARD_SHORTCUTS = new ConfigurationProperty(PARAM_KEYBOARD_SHORTCUTS, "",
        "Administrator provided keyboard shortcuts for the HTML client"
    );


    /**
     * Defines how often (in seconds) server components perform heartbeat in order to report their status.
     */
    public static final String PARAM_CLUSTER_HEARTBEAT_PERIOD_SEC = "scanapp.cluster.heartbeat.period.sec";
    /**
     * Changing this also changes the down-detection delay, which is this period multiplied by
     * scanapp.cluster.fail.heartbeats.
     */
    public static final ConfigurationProperty PROP_CLUSTER_HEARTBEAT_PERIOD_SEC = new ConfigurationProperty(
        PARAM_CLUSTER_HEARTBEAT_PERIOD_SEC, "10",
        "Determines how often (in seconds) server components perform heartbeat in order to report their status.\r\n"
        + "The default value is 10. The period cannot be less than 10 sec.");

    /**
     * Defines after how many heartbeat periods is a server component considered to be down.
     */
    public static final String PARAM_CLUSTER_FAIL_HEARTBEATS = "scanapp.cluster.fail.heartbeats";
    /**
     * Together with the heartbeat period this sets how long a silent component is tolerated. With
     * defaults that is 10 s × 6 = 60 s; at the documented minimums it is 10 s × 2 = 20 s.
     */
    public static final ConfigurationProperty PROP_CLUSTER_FAIL_HEARTBEATS = new ConfigurationProperty(
        PARAM_CLUSTER_FAIL_HEARTBEATS, "6",
        "Determines after how many heartbeat periods a server component is considered to be down.\r\n"
        + "The default value is 6. The value of this parameter cannot be less than 2.");


    /**
     * Defines how often (in seconds) server components perform health checks.
     */
    public static final String PARAM_HEALTH_CHECK_PERIOD_SEC = "scanapp.cluster.health.check.period.sec";
    /**
     * 600 seconds is 10 minutes. The documented floor is 60 seconds.
     */
    public static final ConfigurationProperty PROP_CLUSTER_HEALTH_CHECK_PERIOD_SEC = new ConfigurationProperty(
        PARAM_HEALTH_CHECK_PERIOD_SEC, "600",
        "Determines how often (in seconds) server components perform health checks.\r\n"
        + "The default value is 10 minutes (600 sec). The period cannot be less than 60 sec.");


    static {
        // Static initializers run in source order, so this block must stay below every PROP_ field
        // it reads; placed above them it would pass null for each field not yet set. A property
        // declared above but not added here is missing from DEFAULT_PROPERTIES, the default set
        // handed to loadFromDb.
        DEFAULT_PROPERTIES.setProperty(PROP_ALLOW_SAME_USER_LOGINS);
        DEFAULT_PROPERTIES.setProperty(PROP_DELETE_BATCHES_PERMANENTLY);
        DEFAULT_PROPERTIES.setProperty(PROP_BATCH_CLEANUP_PERIOD_MIN);
        DEFAULT_PROPERTIES.setProperty(PROP_BATCH_DELETION_THRESHOLD_MIN);
        DEFAULT_PROPERTIES.setProperty(PROP_BATCH_AGE_THRESHOLD);
        DEFAULT_PROPERTIES.setProperty(PROP_BATCH_FOLDER_DELETION_THRESHOLD_MIN);
        DEFAULT_PROPERTIES.setProperty(PROP_MAX_IMAGE_WRITERS);
        DEFAULT_PROPERTIES.setProperty(PROP_CLIENT_SHOW_ERROR_DETAILS);
        DEFAULT_PROPERTIES.setProperty(PROP_CLIENT_MAX_FAIL_COMM_ATTEMPTS);
        DEFAULT_PROPERTIES.setProperty(PROP_CLIENT_INACTIVITY_TIMEOUT);
        DEFAULT_PROPERTIES.setProperty(PROP_CLIENT_DEFAULT_PAGE_DPI);
        DEFAULT_PROPERTIES.setProperty(PROP_AUDIT_LOGGING_ENABLED);
        DEFAULT_PROPERTIES.setProperty(PROP_STATS_DOCUMENTS_ENABLED);
        DEFAULT_PROPERTIES.setProperty(PROP_CLIENT_INDEXING_EVAL_FIELD_VALUES);
        DEFAULT_PROPERTIES.setProperty(PROP_CLIENT_BATCH_AUDIT);
        DEFAULT_PROPERTIES.setProperty(PROP_CLIENT_MAX_JOB_IMAGE_EDGE);
        DEFAULT_PROPERTIES.setProperty(PROP_CLIENT_PERSIST_USER_BATCH_FILTER);
        DEFAULT_PROPERTIES.setProperty(PROP_USE_RELATIVE_PAGE_COORDINATES);
        DEFAULT_PROPERTIES.setProperty(PROP_TESSERACT_BASE_DIR);
        DEFAULT_PROPERTIES.setProperty(PROP_USE_CHECK_SCANNING);
        DEFAULT_PROPERTIES.setProperty(PROP_RANGER_CONFIG);
        DEFAULT_PROPERTIES.setProperty(PROP_LICENSE_AUDIT_PERIOD_SEC);
        DEFAULT_PROPERTIES.setProperty(PROP_TIMESTAMP_DIFFERENCE_THRESHOLD);
        DEFAULT_PROPERTIES.setProperty(PROP_SCANNER_IMPRINTING);
        DEFAULT_PROPERTIES.setProperty(PROP_TASKS_LIST_MAX_RESULTS);
        DEFAULT_PROPERTIES.setProperty(PROP_NODE_CUSTOM_FIELDS);
        DEFAULT_PROPERTIES.setProperty(PROP_NODE_CUSTOM_FIELD_LABELS);
        DEFAULT_PROPERTIES.setProperty(PROP_BATCH_MANAGER_MAX_RESULTS);
        DEFAULT_PROPERTIES.setProperty(PROP_NODE_CREATEDATE_FORMAT);
        DEFAULT_PROPERTIES.setProperty(PROP_NODE_LOCKEDDATE_FORMAT);
        DEFAULT_PROPERTIES.setProperty(PROP_NODE_CUSTOMDATE1_FORMAT);
        DEFAULT_PROPERTIES.setProperty(PROP_NODE_CUSTOMDATE2_FORMAT);
        DEFAULT_PROPERTIES.setProperty(PROP_NODE_CUSTOMDATE3_FORMAT);
        DEFAULT_PROPERTIES.setProperty(PROP_VOLUME_LICENSE_CONSUME_WARN_RATIO);
        DEFAULT_PROPERTIES.setProperty(PROP_FULL_SIZE_PREVIEW);
        DEFAULT_PROPERTIES.setProperty(PROP_CLIENT_FONT);
        DEFAULT_PROPERTIES.setProperty(PROP_CLIENT_FONT_SIZE);
        DEFAULT_PROPERTIES.setProperty(PROP_MAX_THUMB_SIZE);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_REQUIRE_CCT_ON_STARTUP);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_INITIAL_CCT_DETECT_DELAY_MS);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_PROMPT_FOR_CCT_DOWNLOAD);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_CCT_URL);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_REUSE_CCT_SESSION);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_DISABLE_OOP_HANDLING);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_DISABLE_ADF_DETECTION_FOR_OOP);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_SCAN_FROM_FLATBED_IF_ADF_IS_OOP);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_MAX_CONCURRENT_SERVER_OPS);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_LOG_TO_SERVER);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_LOG_TO_SERVER_CONTEXT_ID);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_THEME_CONFIG_BASE_COLOR);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_CUSTOM_LOGO);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_SUPPORTS_SEARCH);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_RENDCACHE_SIZE_MB);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_CCTCACHE_SIZE_MB);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_SHOW_STACK_TRACES);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_USE_AGGRID_ENTERPRISE);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_BATCH_MANAGER_COLUMNS_LIST);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_BATCH_MANAGER_COLUMNS_LOCK_ORDER);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_BATCH_MANAGER_GROUPED_COLUMNS);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_BATCH_MANAGER_SHOW_GROUPING);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_BATCH_MANAGER_GROUPS_COLLAPSED);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_HOMEVIEW_ENABLED);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_DEFAULT_IMAGEVIEWER_SIZE);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_DEFAULT_BROWSER_CONTEXT_MENU_IN_INDEXING);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_KEYBOARD_SHORTCUTS);
        DEFAULT_PROPERTIES.setProperty(PROP_HTML_CLIENT_USE_CCT);
        DEFAULT_PROPERTIES.setProperty(PROP_CLUSTER_HEARTBEAT_PERIOD_SEC);
        DEFAULT_PROPERTIES.setProperty(PROP_CLUSTER_FAIL_HEARTBEATS);
        DEFAULT_PROPERTIES.setProperty(PROP_CLUSTER_HEALTH_CHECK_PERIOD_SEC);
    }


    /**
     * Loads the configuration properties of the given namespace from the database.
     * Only properties whose name starts with the namespace are returned, unless the namespace is null.
     *
     * @param namespace the namespace of the properties, or null
     * @return the list of matching configuration properties
     */
    public static List<ConfigurationProperty> getServerConfigurationProperties(String namespace) {
        // A new list on every call; when nothing matches it is empty, not null.
        List<ConfigurationProperty> retProps = new ArrayList<>();
        // The namespace is passed to the load and the result is filtered again below, so whatever
        // this returns, no entry outside the namespace reaches the caller.
        ConfigurationProperties props = ConfigurationProperties.loadFromDb(DEFAULT_PROPERTIES, namespace);

        // Entries are added in the iteration order of the loaded set; no sorting happens here.
        for (Map.Entry<String, ConfigurationProperty> propEntry : props.entrySet()) {
            String propName = propEntry.getKey();
            // A plain, case-sensitive prefix test on the entry key. Namespace "scanapp.client"
            // also keeps every "scanapp.client.html." entry, and an empty namespace keeps
            // everything, the same as null.
            if (namespace != null && !propName.startsWith(namespace)) {
                continue;
            }

            ConfigurationProperty prop = propEntry.getValue();
            retProps.add(prop);
        }
        return retProps;
    }

    public static void main(String[] args) {
        System.out.println(UuidUtil.generateUuid());
    }
}
