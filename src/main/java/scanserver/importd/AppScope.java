/*
 * Holds the daemon's process-wide configuration in static fields, filled once by init from a home
 * directory and a development flag. init runs initConfig, which gets a layered list of property
 * sources from getConfigBuilder. From that one builder it derives the general configuration, the
 * typed import configuration and the HTTP configuration. The getters hand these out afterwards and
 * return null until init has completed. saveConfiguration works separately: it rewrites or inserts
 * the server URL, username and password keys in the home directory's importd.properties through a
 * temporary file.
 */
package scanserver.importd;

import com.miriria.config.MiriRiaConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import scanclient.util.FileUtils;
import scanclient.util.StringUtils;

import daltetec.util.Errors;
import daltetec.util.SafeMethods;

import scanserver.config.BaseServerConfigurationBuilder;
import scanserver.config.DynamicConfigImplementation;
import scanserver.importd.config.IImportConfig;

public class AppScope {
    public static final String PROPERTY_HOME_DIRECTORY = "importd.home";

    public static final String DEFAULT_CONFIG_FILENAME = "importd.properties";

    public static final String ENV_LOG4J2_FILE = "MIRIRIA_LOG4J2_CONFIGURATIONFILE";

    public static final String PROPERTY_SERVER_URL = "importd.server.url";

    public static final String PROPERTY_SERVER_USERNAME = "importd.server.username";

    public static final String PROPERTY_SERVER_PASSWORD = "importd.server.password";

    public static final String PROPERTY_INSTANCE_UUID = "importd.instance.uuid";

    public static final String PROPERTY_UUID_FILE = "importd.uuid.file";

    public static final String PROPERTY_CONFIGURATION_FILE = "importd.configuration.file";

    public static final String PROPERTY_IMAGENIO = "imagenio";

    /**
     * Passed as the list delimiter to every source that getConfigBuilder creates, the bundled
     * defaults, property files, system properties and environment alike.
     */
    static final Character LIST_DELIMITER = ',';

    /**
     * Set only after initConfig returns, so if loading the configuration throws, a later init call
     * tries again instead of returning early.
     */
    private static boolean initialized = false;

    private static boolean isDevEnv;

    private static File homeDir;

    private static BaseServerConfigurationBuilder builder;

    private static MiriRiaConfiguration itConfig;

    private static IImportConfig importdConfig;

    private static ImportDaemon.IHttpConfig httpConfig;

    /**
     * File name stems looked up in the home directory; each stem yields <stem>.properties and, in
     * development mode, also <stem>.dev.properties.
     */
    static String[] propFilesPrefix = {"importd"};

    private AppScope() {

    }

    /**
     * Only the first successful call has effect; later calls return at once even with a different
     * home directory or flag.
     */
    public static void init(File homeDir, boolean isDevEnv) {
        if (initialized) {
            return;
        }

        // Both fields must be set before initConfig, which reads homeDir and isDevEnv from them.
        AppScope.isDevEnv = isDevEnv;
        AppScope.homeDir = homeDir;
        initConfig();
        initialized = true;
    }

    private static void initConfig() {
        File overrideProps = null;
        // An explicit file named by this system property is resolved against the home directory
        // and must exist and be readable; when given, it replaces the home directory property
        // files in getConfigBuilder.
        String propFilename = System.getProperty(PROPERTY_CONFIGURATION_FILE);
        if (!StringUtils.nullOrEmpty(propFilename)) {
            overrideProps = new File(homeDir, propFilename);
            if (!overrideProps.exists() || !overrideProps.canRead()) {
                throw new RuntimeException("Cannot access configuration file at " + overrideProps.getAbsolutePath());
            }
        }

        // One builder backs all three views below, so they all read the same merged set of
        // sources.
        builder = getConfigBuilder(homeDir, overrideProps, isDevEnv);
        itConfig = builder.getConfiguration();
        //noinspection unchecked
        importdConfig = (IImportConfig)new DynamicConfigImplementation(builder, IImportConfig.class).withDefaultStringValue("")
                .getConfigImpl();
        //noinspection unchecked
        httpConfig = (ImportDaemon.IHttpConfig)new DynamicConfigImplementation(builder, ImportDaemon.IHttpConfig.class)
                .getConfigImpl();
    }

    /**
     * Sources are listed in a fixed order: the bundled importd.properties from the classpath root,
     * then either the explicit file or those home directory files that exist, then system
     * properties, then environment variables, and the builder receives them in that order.
     */
    private static BaseServerConfigurationBuilder getConfigBuilder(File homeDir, File customProps, boolean isDev) {
        List<BaseServerConfigurationBuilder.Source> sources = new ArrayList<>();

        URL defaultConfigUrl = Main.class.getResource( String.format("/%s", DEFAULT_CONFIG_FILENAME));
        // The bundled defaults are required; without them no configuration is built at all.
        if (defaultConfigUrl == null) {
            throw new RuntimeException( String.format("Failed to locate default config file '%s' in resources", DEFAULT_CONFIG_FILENAME));
        }
        sources.add(0, BaseServerConfigurationBuilder.Source.URI(BaseServerConfigurationBuilder.Source.Format.NVL, (URI) Errors.rethrow().get(defaultConfigUrl::toURI)).withListDelimiter(LIST_DELIMITER));

        if (customProps != null) {
            sources.add(BaseServerConfigurationBuilder.Source.URI(BaseServerConfigurationBuilder.Source.Format.NVL,
                    (URI) Errors.rethrow().get(customProps::toURI)).withListDelimiter(LIST_DELIMITER));
        } else {
            // Example: with the stem importd and isDev true the candidates are importd.properties
            // then importd.dev.properties under homeDir; a candidate that does not exist is
            // dropped rather than failing.
            List<String> fileNames = Arrays.stream(propFilesPrefix)
                    .map(s -> s + ".properties").collect(Collectors.toList());
            if (isDev) {
                fileNames.addAll(Arrays.stream(propFilesPrefix)
                        .map(s -> s + ".dev.properties").collect(Collectors.toList()));
            }
            List<URL> validFiles = fileNames.stream()
                    .map(s -> homeDir.toPath().resolve(s))
                    .filter(candidate -> Files.exists(candidate))
                    .map(path -> (URL) Errors.rethrow().get(path.toUri()::toURL))
                    .collect(Collectors.toList());
            sources.addAll(validFiles.stream().map(url ->
                    BaseServerConfigurationBuilder.Source.URI(BaseServerConfigurationBuilder.Source.Format.NVL,
                            (URI) Errors.rethrow().get(url::toURI)).withListDelimiter(LIST_DELIMITER))
                    .collect(Collectors.toList()));
        }

        sources.add(BaseServerConfigurationBuilder.Source.SYS.withListDelimiter(LIST_DELIMITER));
        sources.add(BaseServerConfigurationBuilder.Source.ENV.withListDelimiter(LIST_DELIMITER));

        return new BaseServerConfigurationBuilder(sources.toArray(new BaseServerConfigurationBuilder.Source[0]));
    }

    public static boolean getDevEnv() {
        return isDevEnv;
    }

    public static File getHomeDir() {
        return homeDir;
    }

    /**
     * Returns false when any step throws, including a missing importd.properties, since the file
     * is read before anything is written. The new content goes to a .tmp file first and the
     * original is only replaced after that write succeeded, so a failed write leaves the original
     * in place.
     */
    public static boolean saveConfiguration(File homeDir, String url, String username, String password) {
        try {
            BufferedReader reader = null;
            List<String> lines = new ArrayList<>();
            File propFile = new File(homeDir, DEFAULT_CONFIG_FILENAME);
            File propFileTmp = new File(homeDir, DEFAULT_CONFIG_FILENAME + ".tmp");
            boolean urlFound = false;
            boolean userFound = false;
            boolean passFound = false;
            boolean success = false;
            try {
                reader = new BufferedReader(new FileReader(propFile.getAbsolutePath()));
                String line = reader.readLine();
                while (line != null) {
                    // Each matching line, including repeats of the same key, becomes key=value
                    // with the new value; all other lines are kept as read.
                    if (isThisProperty(line, PROPERTY_SERVER_URL)) {
                        line = PROPERTY_SERVER_URL + "=" + url;
                        urlFound = true;
                    }
                    if (isThisProperty(line, PROPERTY_SERVER_USERNAME)) {
                        line = PROPERTY_SERVER_USERNAME + "=" + username;
                        userFound = true;
                    }
                    if (isThisProperty(line, PROPERTY_SERVER_PASSWORD)) {
                        line = PROPERTY_SERVER_PASSWORD + "=" + password;
                        passFound = true;
                    }
                    lines.add(line);
                    line = reader.readLine();
                }
                // This trailing blank line is itself a non-comment line, so the scan below always
                // has a line to stop at.
                lines.add("");
                if (!urlFound || !userFound || !passFound) {
                    // Insert the missing properties before the first non-comment line
                    int idx = -1;
                    // Missing keys go right after any leading block of # lines, so a comment
                    // header stays at the top of the file.
                    for (int i = 0; i < lines.size(); i++) {
                        String l = lines.get(i).trim();
                        if (!l.startsWith("#")) {
                            idx = i;
                            break;
                        }
                    }
                    if (idx < 0) {
                        idx = lines.size();
                    }
                    // Example: for '# header', 'foo=1' and the appended blank with only the URL
                    // missing, idx is 1, giving '# header', blank, URL line, blank, 'foo=1',
                    // blank; the last blank before 'foo=1' comes from the check below.
                    lines.add(idx++, "");
                    if (!urlFound) {
                        lines.add(idx++, PROPERTY_SERVER_URL + "=" + url);
                    }
                    if (!userFound) {
                        lines.add(idx++, PROPERTY_SERVER_USERNAME + "=" + username);
                    }
                    if (!passFound) {
                        lines.add(idx++, PROPERTY_SERVER_PASSWORD + "=" + password);
                    }
                    // idx now points at the line that followed the inserted block; a blank
                    // separator is added only when that line has content.
                    if (!org.apache.commons.lang3.StringUtils.isBlank(lines.get(idx))) {
                        lines.add(idx, "");
                    }
                }
                FileUtils.writeFile(propFileTmp, lines, "UTF-8");
                success = true;
            }
            finally {
                SafeMethods.close(reader);
                // The delete and rename run only when the temporary file was written in full.
                if (success) {
                    propFile.delete();
                    propFileTmp.renameTo(propFile);
                }
            }
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Commented lines never match. The untrimmed line is split on optional whitespace before '=',
     * so 'importd.server.URL = x' matches importd.server.url ignoring case, while an indented key
     * keeps its leading spaces and does not match.
     */
    private static boolean isThisProperty(String line, String propname) {
        String trimmed = line.trim();
        if (trimmed.startsWith("#")) {
            return false;
        }
        String[] parts = line.split("\\s*=");
        return parts[0].equalsIgnoreCase(propname.trim());
    }

    /**
     * Null until init has completed, like the other configuration getters.
     */
    public static IImportConfig getConfig() {
        return importdConfig;
    }

    public static MiriRiaConfiguration getItConfig() {
        return itConfig;
    }

    public static ImportDaemon.IHttpConfig getHttpConfig() {
        return httpConfig;
    }

    public static BaseServerConfigurationBuilder getBuilder() {
        return builder;
    }
}
