package scanclient.comm;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Program-wide constants and the client settings the server hands out ("scanapp.client.*"),
 * which are kept as system properties.
 */
public class ConfigConst {

    private static final Logger LOG = LogManager.getLogger(ConfigConst.class);

    /** Program version. */
    public static String VERSION = "4.31";

    /** Database schema version this program works with (read by reflection too). */
    public static String DBVERSION = "4.31";

    public static final String SEP = File.separator;

    /** Prefix of the client settings: a short name such as "batch_audit" stands for it. */
    private static final String CLIENT_PREFIX = "scanapp.client.";

    /** Set (to true) when the program runs as the standalone desktop edition. */
    private static final String STANDALONE_PROPERTY = "scanapp.standalone";

    private ConfigConst() {
    }

    public static boolean isStandalone() {
        return Boolean.getBoolean(STANDALONE_PROPERTY);
    }

    private static String getProperty(String name) {
        String value = System.getProperty(name.startsWith(CLIENT_PREFIX) ? name : CLIENT_PREFIX + name);
        return value != null ? value.trim() : null;
    }

    /**
     * The client setting name (short or full name) as a boolean, def when unset.
     */
    public static boolean getBooleanProperty(String name, boolean def) {
        String value = getProperty(name);
        return value == null || value.isEmpty() ? def : Boolean.parseBoolean(value);
    }

    /**
     * The client setting name (short or full name) as an int, def when unset or no number.
     */
    public static int getIntegerProperty(String name, int def) {
        String value = getProperty(name);
        try {
            return value == null || value.isEmpty() ? def : Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            LOG.warn("Setting {} is no number: '{}', using {}", name, value, def);
            return def;
        }
    }

    public static void copyPropertiesToSystemProperties(Properties props) {
        if (props != null) {
            props.stringPropertyNames().forEach(name -> System.setProperty(name, props.getProperty(name)));
        }
    }

    /**
     * Logs the client settings now in force.
     */
    public static void dumpKnownSystemProperties() {
        Map<String, String> known = new TreeMap<>();
        System.getProperties().stringPropertyNames().stream().filter(n -> n.startsWith(CLIENT_PREFIX))
                .forEach(n -> known.put(n, System.getProperty(n)));
        LOG.info("Client settings: {}", known);
    }
}
