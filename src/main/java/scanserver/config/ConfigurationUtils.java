package scanserver.config;

import com.miriria.config.MiriRiaConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;

import scanclient.util.StringUtils;

/**
 * These helpers print to stdout, since the file chosen here is what configures logging.
 */
public class ConfigurationUtils {
    // log4j stuff
    public static final String ENV_LOG4J2_FILE = "MIRIRIA_LOG4J2_CONFIGURATIONFILE";
    public static final String ENV_LOG4J_FILE = "MIRIRIA_LOG4J_CONFIGURATIONFILE";
    public static final String LOG4J2_SYSPROP = "log4j2.configurationFile";
    public static final String LOG4J_SYSPROP = "log4j.configurationFile";

    public static final String PROPCTX_CUSTOM_CONFIG_DIR_ABS_PATH="customConfigDirAbsolutePath";

    public static Map<String, Object> getAsMapWithObjectValues(MiriRiaConfiguration c) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> it = c.getKeys();
        while (it.hasNext()) {
            String key = it.next();
            map.put(key, c.getProperty(key));
        }
        return map;
    }

    /**
     * A key without a value maps to the empty string.
     */
    public static Map<String, String> getAsMapWithStringValues(MiriRiaConfiguration c) {
        Map<String, String> map = new HashMap<>();
        Iterator<String> it = c.getKeys();
        while (it.hasNext()) {
            String key = it.next();
            map.put(key, c.getString(key).orElse(""));
        }
        return map;
    }

    // based on name fmt, lookup either env or sys prop var (env takes precedence is both exist)
    public static String getEnvOrSysProperty(String name) {
        // lookup env var always first
        String envName = "miriria" + "_" + name.replace('.', '_');
        // For name "scan.port" this tries MIRIRIA_SCAN_PORT, then miriria_scan_port, then
        // system property scan.port. Only dots are replaced, and null comes back if none is set.
        String v = System.getenv(envName.toUpperCase(Locale.ROOT));
        if (v == null) v = System.getenv(envName.toLowerCase(Locale.ROOT));
        if (v == null) {
            // lookup sys prop
            v = System.getProperty(name);
        }
        return v;
    }

    /**
     * Checks in order: the /.dockerenv marker, container paths in PID 1's cgroup file,
     * MIRIRIA_DOCKER=true in the environment, then system property docker=true.
     */
    public static boolean isDockerEnv() {
        if (Files.exists(Paths.get("/.dockerenv")))
            return true;
        Path cgroups = Paths.get("/proc/1/cgroup");
        if (Files.exists(cgroups)) {
            // An unreadable cgroup file is ignored and the remaining checks still run.
            try (Stream<String> lines = Files.lines(cgroups)) {
                if (lines.anyMatch(line -> Stream.of("/docker", "/ecs", "/lxc").
                        anyMatch(line::contains)))
                    return true;
            } catch (IOException e) {
            }
        }
        // miriria specific env variable...
        if (Boolean.parseBoolean(System.getenv("MIRIRIA_DOCKER")))
            return true;

        // miriria specific system property
        if (Boolean.getBoolean("docker"))
            return true;

        return false;
    }

    /**
     * Takes alternating name, value pairs: ("a", "1", "b", "2") gives a=1, b=2. An odd count
     * throws ArrayIndexOutOfBoundsException on the last name.
     */
    public static Properties toProperties(String... values) {
        Properties p = new Properties();
        for (int i = 0; i < values.length; i += 2) {
            String n = values[i];
            String v = values[i + 1];
            p.setProperty(n, v);
        }
        return p;
    }

    /**
     * If the system property propName is set, it is assumed to contain a path.  If
     * the property is not set, then the property is created and assigned the
     * canonical path of the current working directory (".").
     *
     * @param propName the symbolic name of the property that is/will contain the path of
     *                 a home directory.
     * @return a File with absolute path that is taken as the home directory.
     * @throws IOException if necessary resources cannot be accessed.
     */
    public static File homeDir(String propName) throws IOException {
        String homeDirname = System.getProperty(propName);
        File homeDir;
        if (homeDirname != null) {
            // Forward slashes are converted so the same property value works on Windows.
            homeDir = new File(homeDirname.replace('/', File.separatorChar));
            // Error if homeDir specified but no such dir
            if (!homeDir.exists() || !homeDir.isDirectory() || !homeDir.canRead()) {
                throw new RuntimeException("Specified home directory is inaccessible: " + homeDir.getAbsolutePath());
            }
        } else {
            homeDir = new File(".").getCanonicalFile();
            // -- as housekeeping --
            // propagate homeDir to context just created
            System.setProperty(propName, homeDir.getCanonicalPath());
        }

        return homeDir;
    }


    /**
     * Precedence runs from the confEnvProp environment variable to log4j2.configurationFile, then
     * log4j.configurationFile. After those come, in homeDir, the -dev variant (only when isDevEnv)
     * and then the default file. An explicit path that is missing or unreadable throws instead of
     * falling back. Null is returned when nothing is found.
     */
    public static File configLog4J(File homeDir, String defaultFilename, boolean isDevEnv, String confEnvProp) {
        System.out.println("Determining log4j2 configuration...");
        String env = System.getenv(confEnvProp);
        String sys = System.getProperty(LOG4J2_SYSPROP, System.getProperty(LOG4J_SYSPROP));
        File log4jPropFile = null;
        boolean isdone = false;
        
        if (!StringUtils.nullOrEmpty(env)) {
        	System.out.println("Checking environment variable "+confEnvProp+"...");
        	File f = new File(env);
            if (!f.exists() || !f.canRead())
                throw new RuntimeException("Cannot access log4j2 configuration file at " + f.getAbsolutePath());
	    System.out.printf("Valid environment variable %s file will be used%n",confEnvProp);
            log4jPropFile = f;
        } else if (!StringUtils.nullOrEmpty(sys)) {
        	System.out.println("Checking system properties log4j2.configurationFile/log4j.configurationFile...");
        	File f = new File(sys);	
        	if (!f.exists() || !f.canRead())
                throw new RuntimeException("Cannot access log4j2 configuration file at " + f.getAbsolutePath());
	    System.out.println("Valid system property file will be used");
            log4jPropFile = f;
	    isdone = true;
        }
        
        if (log4jPropFile == null) {
        	// using default values:
            // use a log4j2-dev.properties if exists in homeDir and if dev env
            System.out.println("Checking for default configuration in home dir " + homeDir + "...");
            // For "log4j2.properties" this is "log4j2-dev.properties".
            String devfn=FilenameUtils.getBaseName(defaultFilename)+"-dev."+FilenameUtils.getExtension(defaultFilename);
            File dev = new File(homeDir, devfn);
            File normal = new File(homeDir, defaultFilename);
            if (isDevEnv && dev.exists() && dev.canRead()) {
                log4jPropFile = dev;
            } else if (normal.exists() && normal.canRead()) {
                log4jPropFile = normal;
            }
        }

        // A file taken from a system property is not written back. Otherwise
        // log4j2.configurationFile is set to the absolute path, replacing any value already there.
        if (isdone) {
        	//sys prop is already set with a valid file value!
        	System.out.println("A system property is already set to valid file "+log4jPropFile.getAbsolutePath());
        } else if (log4jPropFile != null) {
        	System.out.println("Setting log4j2 configuration source to: " + log4jPropFile.getAbsolutePath());
            System.setProperty(LOG4J2_SYSPROP, log4jPropFile.getAbsolutePath());
        } else {
        	System.out.println("No log4j2 configuration properties file found. \"log4j2.configurationFile\" cannot be set!");
	}
        
        return log4jPropFile;
    }

    public static File configLog4J(File homeDir, boolean isDevEnv) {
        return configLog4J(homeDir, "log4j2.properties", isDevEnv, ENV_LOG4J2_FILE);
    }
    
    public static File configLog4J(File homeDir, boolean isDevEnv, String confEnvProp) {
        return configLog4J(homeDir, "log4j2.properties", isDevEnv, confEnvProp);
    }


    /**
     * Nothing is set here. Environment and system property paths that don't exist are skipped, not
     * rejected. Prefix "scan" tries scan.log4j2.dev.properties (dev only) before
     * scan.log4j2.properties.
     */
    static Optional<Path> getLog4JConfigState(File configDir, String configPrefix, boolean isDevEnv) {
        Path log4jConfFilePath = null;
        if (System.getenv(ENV_LOG4J2_FILE) != null) {
            log4jConfFilePath = Paths.get(System.getenv(ENV_LOG4J2_FILE));
            System.out.printf("Using log config from env variable %s=%s\n", ENV_LOG4J2_FILE, System.getenv(ENV_LOG4J2_FILE));
        } else if (System.getenv(ENV_LOG4J_FILE) != null) {
            log4jConfFilePath = Paths.get(System.getenv(ENV_LOG4J_FILE));
            System.out.printf("Using log config from env variable %s=%s\n", ENV_LOG4J_FILE, System.getenv(ENV_LOG4J_FILE));
        }
        if (log4jConfFilePath != null && log4jConfFilePath.toFile().exists())
            return Optional.of(log4jConfFilePath);

        if (System.getProperty(LOG4J2_SYSPROP) != null) {
            log4jConfFilePath = Paths.get(System.getProperty(LOG4J2_SYSPROP));
            System.out.printf("Using log config from sys-prop variable %s=%s\n", LOG4J2_SYSPROP, System.getProperty(LOG4J2_SYSPROP));
        } else if (System.getProperty(LOG4J_SYSPROP) != null) {
            log4jConfFilePath = Paths.get(System.getProperty(LOG4J_SYSPROP));
            System.out.printf("Using log config from sys-prop variable %s=%s\n", LOG4J_SYSPROP, System.getProperty(LOG4J_SYSPROP));
        }
        if (log4jConfFilePath != null && log4jConfFilePath.toFile().exists())
            return Optional.of(log4jConfFilePath);

        if (isDevEnv) {
            File f1 = new File(configDir, configPrefix + ".log4j2.dev.properties");
            File f2 = new File(configDir, configPrefix + ".log4j.dev.properties");
            if (f1.exists()) return Optional.of(f1.toPath());
            if (f2.exists()) return Optional.of(f2.toPath());
        }
        File f1 = new File(configDir, configPrefix + ".log4j2.properties");
        File f2 = new File(configDir, configPrefix + ".log4j.properties");
        if (f1.exists()) return Optional.of(f1.toPath());
        if (f2.exists()) return Optional.of(f2.toPath());
        return Optional.empty();
    }
}
