/*
 * Bootstraps a web application's logging when the servlet context starts and shuts Log4J down when
 * it stops. Startup finds a configuration directory, publishes its canonical path as a context
 * attribute, asks ConfigurationUtils for the Log4J configuration file inside it and reconfigures
 * Log4J from that file. Startup aborts with an exception when no directory is found, no log file
 * setting exists or the file is missing. Every message before reconfiguration goes to standard
 * output or error, since logging is not yet set up.
 */
package scanserver.config;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Function;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.config.Configurator;

import daltetec.util.SensitiveLogger;

public class Log4JContextListenerBase implements ServletContextListener {

    private final String appName;
    private final String configPrefix;

    protected Log4JContextListenerBase(String appName, String configPrefix) {
        this.appName = appName;
        this.configPrefix = configPrefix;
    }

    /**
     * Rethrows any checked exception as a RuntimeException so that a failed bootstrap reaches the
     * container.
     */
    @Override
    public void contextInitialized(ServletContextEvent event) {
        try {
            contextInitializedExc(event);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected void contextInitializedExc(ServletContextEvent event) throws Exception {

        System.out.printf("%s: %s bootstrapping...\n", LocalDateTime.now(), appName);

        ServletContext servletCtx = event.getServletContext();
        File webappDir = new File(servletCtx.getRealPath("/"));

        // Boolean.getBoolean is true only when the system property "netbeans" equals "true",
        // ignoring case; any other value or no property means production.
        boolean isDevEnv = Boolean.getBoolean("netbeans");

        Optional<File> configDir = resolveCustomConfigDir(webappDir, isDevEnv);
        if (!configDir.isPresent()) {
            throw new RuntimeException("Failed to locate config dir");
        }
        String configDirPath = configDir.get().getCanonicalPath();
        // Other components can read the chosen directory through this context attribute.
        servletCtx.setAttribute("customConfigDirAbsolutePath", configDirPath);

        Optional<Path> ls = ConfigurationUtils.getLog4JConfigState(configDir.get(), configPrefix, isDevEnv);

        if (!ls.isPresent()) {
            String msg = String.format("No Log4J configuration file setting not found. %s startup aborted.", appName);
            System.err.printf("%s: %s\n", LocalDateTime.now(), msg);
            throw new RuntimeException(msg);
        }

        if (!ls.get().toFile().exists()) {
            String msg = String.format("Log configuration file %s not found. %s startup aborted.", ls.get().toFile(), appName);
            System.err.printf("%s: %s\n", LocalDateTime.now(), msg);
            throw new RuntimeException(msg);
        }

        // Both properties are cleared before reconfiguring so a configuration file named by the
        // JVM settings cannot take over from the chosen file.
        System.clearProperty("log4j2.configurationFile");
        System.clearProperty("log4j.configurationFile");
        System.out.printf("%s: %s: %s=%s\n", LocalDateTime.now(), appName, "logConfigFile", ls.get().toUri());
        Configurator.reconfigure(ls.get().toUri());

        // Set after reconfiguration so that libraries reading this property send their logging
        // through Log4J 2.
        System.setProperty("org.jboss.logging.provider", "log4j2");

        log().info(appName + " starting...");
        log().info("env={current-dir=\"{}\", webapp-dir=\"{}\", config-dir=\"{}\", logConfigFile=\"{}\", dev={}}",
                new File("").getCanonicalPath(), webappDir.getCanonicalPath(), configDirPath, ls.get().toUri(), isDevEnv);
        if (isDevEnv) {
            log().info("Running in development environment");
        }

        // Sensitive data is only logged in the development environment
        Level level = isDevEnv ? Level.TRACE : Level.OFF;
        // The cast to the core Logger is needed because setLevel exists only on that class, not on
        // the API interface.
        Logger slogger = (Logger) LogManager.getLogger(SensitiveLogger.class);
        slogger.setLevel(level);
    }

    private org.apache.logging.log4j.Logger log() {
        return LogManager.getLogger("Init");
    }

    /**
     * Reads app.config.dir from the JNDI environment; a missing entry, lookup failure, or blank
     * value gives null.
     */
    private String getAppConfigDirFromWebXml() {
        try {
            InitialContext initCtx = new InitialContext();
            Context envCtx = (Context) initCtx.lookup("java:comp/env");
            String s = (String) envCtx.lookup("app.config.dir");
            return (s == null || s.trim().isEmpty()) ? null : s;
        } catch (Exception e) { //NamingException
            return null;
        }
    }

    private Optional<File> resolveCustomConfigDir(File webappDir, boolean isDevEnv) {
        // Relative paths are resolved against the webapp directory, so "../config" with webapp dir
        // /srv/app/webapp points to /srv/app/config; null, empty and non-directory values yield
        // empty.
        Function<String, Optional<File>> toExistingDir = s -> {
            if (s == null || s.isEmpty()) {
                return Optional.empty();
            }
            Path p = Paths.get(s);
            File f = p.isAbsolute() ? new File(s) : new File(webappDir, s);
            return f.isDirectory() && f.exists() ? Optional.of(f) : Optional.empty();
        };

        // Candidates in order of priority; the first existing directory wins
        String[] values = new String[]{
            ConfigurationUtils.getEnvOrSysProperty("app.config.dir"),
            isDevEnv ? "config/" : null,
            getAppConfigDirFromWebXml(),
            "../config"
        };
        // All four candidates are evaluated when the array is built, including the JNDI lookup,
        // before any is checked on disk.
        return Arrays.stream(values).map(toExistingDir).filter(Optional::isPresent).findFirst().orElse(Optional.empty());
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // The message is logged before shutdown because the logger no longer writes afterwards.
        log().info("Shutting down Log4J2");
        LogManager.shutdown();
    }

}
