/*
 * Boots the release daemon process: it sets up logging and layered configuration, prepares native
 * library paths, the image storage directory and a pooled database data source, then hands the
 * rest of initialization to a background thread. That thread waits for the database, checks the
 * schema version and starts Hibernate, the release daemon, licensing, batch polling, the cluster
 * heartbeat, the optional HTTP API and monitoring. initConfig must run before anything reads
 * getConfig, and initDBStuff needs the configuration builder that initConfig creates. Depending on
 * the entry class that was run, the starting thread either parks on the Main.class monitor until
 * stop() releases it or returns at once. stop() shuts down the daemon, the license semaphore,
 * Hibernate, the connection pool and the heartbeat, and it also runs from a JVM shutdown hook
 * unless it has already run.
 */
package scanserver.released;

import com.miriria.config.MiriRiaConfiguration;
import com.miriria.tc.model.object.IPageAnnotation;
import com.jolbox.bonecp.BoneCPDataSource;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

import scanclient.comm.ConfigConst;
import scanclient.model.BatchPersistConst;
import scanclient.model.UuidUtil;
import scanclient.model.index.DynaFieldEvaluator;
import scanclient.util.IIOManager;
import scanclient.util.OsUtils;
import scanclient.util.StringUtils;

import daltetec.branding.Brand;
import daltetec.classloader.CustomClassLoader;
import daltetec.freeimage.FreeImageHelper;
import daltetec.licensing.LicenseAttribute;
import daltetec.licensing.ResourceSemaphore;
import daltetec.model.release.ImageOutputUtilsPdf;
import daltetec.pdf.PdfBoxEng;
import daltetec.util.Errors;
import daltetec.util.SafeMethods;
import daltetec.util.resource.ITFSLocalResource;

import scanserver.cluster.ClusterHeartbeat;
import scanserver.config.BaseServerConfigurationBuilder;
import scanserver.config.BaseServerConfigurationBuilder.Source;
import scanserver.config.ConfigurationUtils;
import scanserver.config.DynamicConfigImplementation;
import scanserver.licensing.Licensing;
import scanserver.licensing.ResourceSemaphoreImpl;
import scanserver.model.ReleaseInstance;
import scanserver.released.dests.AnnotationImageManager;
import scanserver.released.http.HttpAPI;
import scanserver.released.http.HttpServerConfig;
import scanserver.released.monitoring.Monitoring;
import scanserver.util.PersistenceUtil;
import scanserver.util.UniqueDbidGenerator;
import scanserver.util.hibernate.ComponentInstanceUtil;
import scanserver.util.hibernate.ConfigurationProperties;
import scanserver.util.hibernate.HibernateUtil;

/**
 * main class. Loads persistence, starts the release daemon and keeps the java
 * process going.
 *
 * 1) Main / BlockingStarter - start in blocking mode (the start thread waits
 * until the daemon is stopped).<br>
 * 2) NonBlockingStarter - start without blocking the start thread.<br>
 * 3) Stopper - stop the release daemon.
 *
 */
public class Main {

  /**
   * Created in start() only after log4j has been configured, so it is null before that; the
   * startup catch block and stop() both check for null for this reason.
   */
  private static Logger LOG;

  /**
   * Read as a classpath resource by getConfigBuilder; its text before the first dot also seeds
   * propFilesPrefix.
   */
  static final String DEFAULT_CONFIG_FILENAME = "released.properties";
  /**
   * Minimum and fallback number of seconds between database connection attempts. start() raises
   * any configured value below 30 to 30, and initDBStuff writes 30 into the db properties when the
   * key is missing or is not an integer.
   */
  private static final int DEFAULT_DB_CONNECT_RETRY = 30;

  // Property names for intializing a base configuration
  public static final String PROPERTY_CONFIGURATION_FILE = "released.configuration.file";
  /**
   * System property naming the home directory; ConfigurationUtils.homeDir resolves it, and
   * checkCreateInstanceRecord stores its raw value in the instance record.
   */
  public static final String PROPERTY_HOME_DIRECTORY = "released.home";

  // Core Configuration (for standard init prcoess)
  public static final String PROPERTY_DB_CONNECT_RETRY = "released.db.connect.retry.secs";
  /**
   * Key under which the instance UUID is read from, and saved to, the UUID properties file.
   */
  public static final String PROPERTY_INSTANCE_UUID = "released.instance.uuid";
  /**
   * System property that overrides the location of the UUID file; without it
   * homeDir/uuid.properties is used.
   */
  public static final String PROPERTY_UUID_FILE = "released.uuid.file";
  public static final String PROPERTY_RUBBERSTAMPS_ARCHIVE_PATH = "released.rubberstamps.archive.path";

  /**
   * Also used as the system property name handed to release worker JVMs, carrying the image NIO
   * method in lower case.
   */
  public static final String PROPERTY_IMAGENIO = "imagenio";
  public static final String PROPERTY_PAGE_IMAGE_DIRECTORY = "released.page.image.directory";
  public static final String PROPERTY_BATCH_MAX_ATTEMPTS = "released.batch.release.max.attempts";
  public static final String PROPERTY_BATCH_POLL_INTERVAL = "released.batch.polling.interval";
  public static final String PROPERTY_MAX_BATCH_COUNT = "released.batch.max.count";
  public static final String PROPERTY_QUEUE_LOW_COUNT = "released.queue.low.count";
  public static final String PROPERTY_JOB_WHITELIST = "released.job.whitelist";

  /**
   * System property for specifying the location of the log4j config file.
   */
  private static final String PROPERTY_LOG4J_CONFIGURATION = "logging.configuration.file";

  // Nuance-specific configuration properties
  public static final String PROPERTY_NUANCE_BIN_PATH = "nuance.bin.path";
  public static final String PROPERTY_NUANCE_SOFT_TIMEOUT = "nuance.searchable.pdf.soft.timeout.sec";

  private static final String PARAM_CLIENT_BATCH_AUDIT = "scanapp.client.batch_audit";
  private static final String PARAM_DEFAULT_PAGE_DPI = "scanapp.client.default_page_dpi";

  /**
   * Set by both start() and initConfig(); the relative paths built during startup (db-conf,
   * config, UUID file, HTTP properties) are resolved against it.
   */
  static File homeDir;
  /**
   * True only when the dev-flag system property is exactly "true". It switches the native library,
   * cache config and WEB-INF lookups to sibling project build directories.
   */
  static boolean isDevEnv;

  // set to true to disable second level cache.
  private static boolean disableSecondLevelCache = true;

  /**
   * Start/stop handshake state, changed only while holding the Main.class monitor.
   * startThreadShouldBlock tells the start thread to keep waiting, and startThreadBlocked says a
   * start thread is actually parked, so stop() knows whether there is a thread to release.
   */
  private static boolean startThreadShouldBlock;
  private static boolean startThreadBlocked = false;
  /**
   * Set at the beginning of stop() so that the shutdown hook skips a second stop after an explicit
   * one.
   */
  private static boolean stopped = false;

  /**
   * Main pooled data source, built in initDBStuff and passed to Hibernate through the db
   * properties; stop() closes it and sets it to null so a repeated close is skipped.
   */
  private static BoneCPDataSource dataSource = null;

  /**
   * Created by the async init thread once the instance record exists; it is null until then, so
   * stop() checks it first.
   */
  private static ClusterHeartbeat heartbeat = null;

  /**
   * Set only when a license file is found and the license carries a max-users attribute; stop()
   * shuts it down if it is present.
   */
  private static ResourceSemaphoreImpl semNuanceMaxUsers = null;

  /**
   * Built by initConfig and read later by initDBStuff for its bonecp.* keys, so initConfig must
   * run first.
   */
  private static BaseServerConfigurationBuilder configurationBuilder;

  /**
   * Typed view over configurationBuilder; null until initConfig runs.
   */
  private static IReleaseConfig config;

  /**
   * Filled by getInstanceUUID during start(); the async thread uses it for the instance record and
   * for Monitoring.
   */
  private static String instUuid;

  /**
   * List separator applied to the home-dir files and to the system and environment sources, so a
   * value such as a;b;c reads as three entries.
   */
  static final Character LIST_DELIMITER = ';';

  /**
   * Holds the single prefix "released", the part of "released.properties" before the first dot.
   * getConfigBuilder derives released.properties and released.dev.properties from it.
   */
  static String[] propFilesPrefix = {
    DEFAULT_CONFIG_FILENAME.substring(0, DEFAULT_CONFIG_FILENAME.indexOf('.'))
  };

  /**
   * main method. Starts the release daemon.
   *
   * @param args
   * @throws Exception
   */
  public static void main(String args[]) throws Exception {
    // Blocking mode: after start() finishes its synchronous work, this thread parks on Main.class
    // until stop() clears the flag.
    startThreadShouldBlock = true;
    start();
  }

  /**
   * Runs the synchronous part of startup on the calling thread, then launches the async init
   * thread, registers the shutdown hook and, in blocking mode, waits. Any exception before the
   * hook is registered is logged, or printed when logging is not up yet, and ends the JVM with
   * status 1.
   */
  private static void start() {
    try {
      String devFlag = System.getProperty("netbeans");
      isDevEnv = devFlag != null && devFlag.equals("true");

      // Homedir, config file & everything else
      homeDir = ConfigurationUtils.homeDir(PROPERTY_HOME_DIRECTORY);
      // Log4j has to be configured before the first LogManager lookup so that LOG picks up this
      // configuration.
      ConfigurationUtils.configLog4J(homeDir, isDevEnv, "MIRIRIA_LOG4J2_CONFIGURATIONFILE");
      LOG = LogManager.getLogger(Main.class);
      LOG.info("Release Daemon starting...");

      // Has to come before everything below that reads config, such as the native path lookup, the
      // image NIO method, the page image directory and the retry settings.
      initConfig(); // should throw a RuntimeException if we fail to initialize our config

      LOG.info(String.format("Java version: %s, architecture: %s", System.getProperty("java.version"), System.getProperty("os.arch")));
      LOG.info("Version: {}, DB version: {}", ConfigConst.VERSION, ConfigConst.DBVERSION);
      RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
      List<String> jvmArgs = runtimeMXBean.getInputArguments();
      LOG.info(String.format("JVM arguments: %s", StringUtils.listToString(", ", jvmArgs)));

      LOG.info("Home directory is " + homeDir.getAbsolutePath());
      // instUuid must be set before startAsync, because that thread reads it when it builds the
      // instance record.
      instUuid = getInstanceUUID();

      String JNA_LIB_PATH = "jna.library.path";
      String JAVA_LIB_PATH = "java.library.path";
      String jnaPathStr = System.getProperty(JNA_LIB_PATH);
      // An explicitly given jna.library.path is kept as it is. Only when it is absent is one built
      // from the native library directory followed by java.library.path.
      if (jnaPathStr == null) {
        File nuanceLibDir = null;
        if (isDevEnv && OsUtils.isPlatform(OsUtils.OperatingSystemType.WINDOWS)) {
          nuanceLibDir = new File("../nuance-lib-windows/dist/Debug/win32-x86-64");
        } else if (isDevEnv && OsUtils.isPlatform(OsUtils.OperatingSystemType.LINUX)) {
          nuanceLibDir = new File("../nuance-lib-linux/dist/Debug/linux-x86-64");
        } else {
          // Outside development, or in development on a platform other than Windows or Linux, the
          // nativelib folder under the home directory is used.
          nuanceLibDir = new File(homeDir, "nativelib");
        }
        if (nuanceLibDir.exists()) {
          // Add the nuance-lib to JNA path
          jnaPathStr = nuanceLibDir.getCanonicalPath() + File.pathSeparator + System.getProperty(JAVA_LIB_PATH);
          if (OsUtils.isPlatform(OsUtils.OperatingSystemType.LINUX)) {
            // On Linux a located binary directory is put in front as well, giving
            // binDir:libDir:<java.library.path> with the platform path separator.
            File nuanceBinDir = locateNuanceBinDir(config.getNuanceBinPath());
            if (nuanceBinDir != null) {
              jnaPathStr = nuanceBinDir.getAbsolutePath() + File.pathSeparator + jnaPathStr;
            }
          }
          LOG.info("Setting JNA Library Path to " + jnaPathStr);
          System.setProperty(JNA_LIB_PATH, jnaPathStr);
        } else {
          // Startup continues without setting the property.
          LOG.warn("Could not set JNA Library Path because native libraries directory does not seem to exist: " + nuanceLibDir.getAbsolutePath());
        }
      } else {
        LOG.info("Using JNA Library Path " + jnaPathStr);
      }

      IIOManager.init();
      // The NIO method chosen here is forwarded later to worker JVMs in startAsync.
      FreeImageHelper.setNIOMethod(config.getImageNIO());

      // Both directories are resolved relative to the home directory, for example
      // home/../persistence/db-conf.
      File dbConfDir = new File(homeDir, "../persistence/db-conf");
      File cacheConfDir = isDevEnv
        ? new File(homeDir, "../server/src/conf") : new File(homeDir, "../config");
      // The flag is never changed in this class, so cacheConfDir is always null here and
      // initDBStuff gets no cache configuration directory.
      if (disableSecondLevelCache) {
        cacheConfDir = null;
      }
      Properties dbProps = initDBStuff(dbConfDir, cacheConfDir);
      // Hibernate mapping resources, handed to HibernateUtil.initialize by the async thread.
      String hbResources[] = {
        "auth.hbm.xml", "index.hbm.xml", "model.hbm.xml", "release.hbm.xml",
        "release-released.hbm.xml", "stats.hbm.xml", "workflow.hbm.xml",
        "classification.hbm.xml"
      };

      String imagesDirRoot = config.getReleasedPageImageDirectory();
      String dbuuid = dbProps.getProperty("scanapp.db.uuid");
      LOG.debug("{}={}", PROPERTY_PAGE_IMAGE_DIRECTORY, imagesDirRoot);
      LOG.debug("scanapp.db.uuid={}", dbuuid);
      // Both the configured page image directory and the database UUID are required; the
      // RuntimeException lands in the catch below, which exits with status 1.
      if (StringUtils.nullOrEmpty(imagesDirRoot)
        || StringUtils.nullOrEmpty(dbuuid)) {
        throw new RuntimeException("Unable to construct the batch root storage path");
      }

      // make sure imagesDirRoot ends with a separator, then append dbuuid to it.
      if (!imagesDirRoot.endsWith(File.separator)) {
        imagesDirRoot += File.separator;
      }
      // Example: a root of /data/images and a db uuid of abc give /data/images/abc. The separator
      // check prevents a doubled separator when the root already ends with one.
      imagesDirRoot += dbuuid;

      // An existing directory is used as it is; a missing one must be creatable, otherwise startup
      // fails.
      File batchStoragePath = new File(imagesDirRoot);
      // Make sure images directory exists
      if (!batchStoragePath.exists()
        && !batchStoragePath.mkdirs()) {
        throw new Exception("Cannot create non-existent Image storage directory: " + imagesDirRoot);
      }
      LOG.info("Image storage directory: " + batchStoragePath.getCanonicalPath());
      // The absolute path, not the canonical one that is logged, is registered here;
      // ITFSLocalResource below gets the same directory as its root.
      BatchPersistConst.init(batchStoragePath.getAbsolutePath(), "", "", false);

      ITFSLocalResource.setRootDir(batchStoragePath);

      ImageOutputUtilsPdf.initializeNuance(ImageOutputUtilsPdf.NuanceEnvironment.Server, null);

      // The PDF generation memory cap comes from config; an unset property reads as 0 because of
      // the config defaults.
      PdfBoxEng.maxMemoryMb = config.getPdfgenMaxMemoryMb();
      LOG.info("PDF generation RAM limit set to: {}", PdfBoxEng.maxMemoryMb);


      // Runs before any database access because it needs only the config and local files.
      initMiscPreDb();

      int retrySecs = config.getReleasedDbConnectRetrySecs();
      // Any value below the default, including the 0 returned when the property is missing, is
      // replaced, so the retry delay is never under 30 seconds.
      if (retrySecs < DEFAULT_DB_CONNECT_RETRY) {
        LOG.info("Invalid value provided for property {}, assuming default of {} sec.",
                PROPERTY_DB_CONNECT_RETRY, DEFAULT_DB_CONNECT_RETRY);
        retrySecs = DEFAULT_DB_CONNECT_RETRY;
      }

      LOG.info("Release instance started, will continue initializing asynchronously.");
      // Authentication properties for the raw JDBC probe in the async thread.
      Properties authProps = PersistenceUtil.getAuthenticationProperties(dbProps, false);
      // Returns at once; the database wait and the rest of initialization run on the "Async Start
      // Thread", so this thread goes straight on to hook registration and blocking.
      startAsync(homeDir, batchStoragePath, dbProps, hbResources, authProps, retrySecs, isDevEnv);

    } catch (Exception ex) {
      // LOG is still null if the failure happened before or during log4j configuration.
      if (LOG != null) {
        LOG.error("Fatal Start-up Error!", ex);
      } else {
        ex.printStackTrace();
      }
      System.exit(1);
    }

    // On JVM shutdown the hook runs stop() unless an earlier stop() has already set stopped.
    Runtime.getRuntime().addShutdownHook(
      new Thread(
        new Runnable() {
          @Override
          public void run() {
            if (!stopped) {
              stop();
            }
          }
        },
        "ShutdownThread"));

    // Start side of the handshake with stop(). In blocking mode the thread marks itself blocked
    // and waits, and wakeups or interrupts loop back while startThreadShouldBlock is true. In
    // non-blocking mode the loop body never runs, startThreadBlocked stays false and the thread
    // returns after the notify.
    synchronized (Main.class) {
      while (startThreadShouldBlock) {
        startThreadBlocked = true;
        try {
          Main.class.wait();
        } catch (InterruptedException tie) {
          // Ignore
        }
      }

      // Good bye!
      LOG.info("Release Daemon main thread exits"); // before stop() is woken: once it returns, the JVM may halt
      // Clearing the flag and notifying lets stop(), which waits in its own loop on
      // startThreadBlocked, finish.
      startThreadBlocked = false;
      Main.class.notifyAll();
    }
  }

  /**
   * Null until initConfig has run.
   */
  public static IReleaseConfig getConfig() {
    return config;
  }

  public static BaseServerConfigurationBuilder getConfigurationBuilder() {
    return configurationBuilder;
  }

  /**
   * The UUID file comes from the released.uuid.file system property, or else
   * homeDir/uuid.properties. UuidUtil.readOrCreateAndSaveUuid is given that file and the
   * released.instance.uuid key, and its result becomes instUuid.
   */
  private static String getInstanceUUID() throws IOException {
    String prop = System.getProperty(PROPERTY_UUID_FILE);
    File uuidFile;
    if (prop != null) {
      uuidFile = new File(prop);
    } else {
      uuidFile = new File(homeDir, "uuid.properties");
    }
    LOG.debug("Using instance UUID file " + uuidFile);
    return UuidUtil.readOrCreateAndSaveUuid(uuidFile, PROPERTY_INSTANCE_UUID);
  }

  public static File getHomeDir() {
    return homeDir;
  }

  public static String getInstUuid() {
    return instUuid;
  }

  /**
   * Reads the dev flag and the home directory itself, so it can be called without start(). It
   * replaces configurationBuilder and config each time it runs.
   */
  public static void initConfig() throws IOException {
    String devFlag = System.getProperty("netbeans");
    isDevEnv = devFlag != null && devFlag.equals("true");

    // Homedir, config file & everything else
    homeDir = ConfigurationUtils.homeDir(PROPERTY_HOME_DIRECTORY);

    File overrideProps = null;
    String propFilename = System.getProperty(PROPERTY_CONFIGURATION_FILE);
    if (!StringUtils.nullOrEmpty(propFilename)) {
      overrideProps = new File(homeDir, propFilename);
      // A named override file must exist and be readable; otherwise startup aborts.
      if (!overrideProps.exists() || !overrideProps.canRead()) {
        throw new RuntimeException("Cannot access configuration file at "
          + overrideProps.getAbsolutePath());
      }
    }

    // With an override file the home-dir property files are not consulted; see getConfigBuilder.
    configurationBuilder = getConfigBuilder(homeDir, overrideProps, isDevEnv);

    // Unset values read as an empty string, 0, false or an empty list, so callers test for these
    // rather than for null, as start() does with the retry seconds.
    config = new DynamicConfigImplementation<>(configurationBuilder, IReleaseConfig.class)
      .withDefaultStringValue("")
      .withDefaultIntValue(0)
      .withDefaultBooleanValue(false)
      .withDefaultListValue(Collections.EMPTY_LIST)
      .getConfigImpl();

  }

  /**
   * Loads the database configuration and sets up the main connection pool.
   *
   * @param dbConfDir
   * @param cacheConfDir use this if not null
   * @return a properties object containing database information
   * @throws Exception
   */
  private static Properties initDBStuff(File dbConfDir, File cacheConfDir) throws Exception {
    Properties dbProps = PersistenceUtil.loadDbConfigProperties(dbConfDir, cacheConfDir);
    // Loads the driver class by name before the pool and the async probe ask DriverManager for
    // connections.
    Class.forName(dbProps.getProperty("scanapp.jdbc.driver"));

    // bonecp props used for main connection.
    MiriRiaConfiguration itConfig = configurationBuilder.getConfiguration();
    // bonecp.* entries from the layered configuration are copied into dbProps, overwriting any
    // db-config value with the same key; null values are skipped.
    Iterator<String> keysIt = itConfig.getKeys("bonecp.");
    while (keysIt.hasNext()) {
      String key = keysIt.next();
      Object value = itConfig.getProperty(key);
      if (value != null) {
        dbProps.setProperty(key, value.toString());
      }
    }

    // main connection pool
    dataSource = new BoneCPDataSource();
    // The pool connects to scanapp.jdbc.url.app, the same URL that the async thread probes.
    dataSource.setDriverClass(dbProps.getProperty("scanapp.jdbc.driver"));
    dataSource.setJdbcUrl(dbProps.getProperty("scanapp.jdbc.url.app"));
    Properties authProps = PersistenceUtil.getAuthenticationProperties(dbProps, false);
    dataSource.setDriverProperties(authProps);

    // Gathers every bonecp.* entry, whether it came from the db config files or from the layered
    // config, into one set for the pool; when there are none, setProperties is not called.
    Properties bcpProps = new Properties();
    Enumeration<?> propNames = dbProps.propertyNames();
    while (propNames.hasMoreElements()) {
      String propName = (String) propNames.nextElement();
      if (propName.startsWith("bonecp.")) {
        bcpProps.put(propName, dbProps.getProperty(propName));
      }
    }
    if (!bcpProps.isEmpty()) {
      dataSource.setProperties(bcpProps);
      LOG.debug("Using BoneCPDataSource parameters: {}", bcpProps);
    }

    // we let Hibernate use connection pooling from us.
    dbProps.put("hibernate.connection.datasource", dataSource);

    // Normalizes the retry key in dbProps: a parsable integer such as "45" is kept, while "abc" or
    // a missing key becomes "30". Only parsability is checked, not the range.
    String retryNum = dbProps.getProperty(PROPERTY_DB_CONNECT_RETRY);
    if (retryNum != null) {
      try {
        Integer.parseInt(retryNum);
      } catch (NumberFormatException ex) {
        LOG.error("Cannot parse property " + PROPERTY_DB_CONNECT_RETRY + ", setting a default of " + DEFAULT_DB_CONNECT_RETRY + " sec.", ex);
        dbProps.setProperty(PROPERTY_DB_CONNECT_RETRY, Integer.toString(DEFAULT_DB_CONNECT_RETRY));
      }
    } else {
      LOG.info("No value provided for property " + PROPERTY_DB_CONNECT_RETRY + ", assuming default of " + DEFAULT_DB_CONNECT_RETRY + " sec.");
      dbProps.setProperty(PROPERTY_DB_CONNECT_RETRY, Integer.toString(DEFAULT_DB_CONNECT_RETRY));
    }

    return dbProps;
  }

  /**
   * Adds sources in a fixed order: the bundled default, then either the override file or the
   * existing home-dir files, then system properties, then environment variables. How overlapping
   * keys resolve is up to BaseServerConfigurationBuilder.
   */
  private static BaseServerConfigurationBuilder getConfigBuilder(File homeDir, File customProps, boolean isDev) {
    List<Source> sources = new ArrayList<>();

    URL defaultConfigUrl = Main.class.getResource("/" + DEFAULT_CONFIG_FILENAME);
    // Missing bundled defaults are fatal.
    if (defaultConfigUrl == null) {
      throw new RuntimeException("Failed to locate default config file '" + DEFAULT_CONFIG_FILENAME + "' in resources");
    }
    sources.add(0, Source.URI(Source.Format.NVL, Errors.rethrow().get(defaultConfigUrl::toURI)));

    if (customProps != null) {
      sources.add(Source.URI(Source.Format.NVL, Errors.rethrow().get(customProps::toURI)));
    } else {
      // Example: the prefix released yields released.properties, plus released.dev.properties in
      // development, in that order.
      List<String> fileNames = Arrays.stream(propFilesPrefix).map(s -> s + ".properties").collect(Collectors.toList());

      if (isDev) {
        fileNames.addAll(
          Arrays.stream(propFilesPrefix).map(s -> s + ".dev.properties").collect(Collectors.toList()));
      }

      // resolve to valid config file paths
      List<URL> validFiles = fileNames.stream()
        .map(s -> homeDir.toPath().resolve(s))
        .filter(resolved -> Files.exists(resolved))
        .map(path -> (URL) Errors.rethrow().get(path.toUri()::toURL))
        .collect(Collectors.toList());

      // Only files that exist in homeDir become sources, so a missing released.properties is
      // skipped without error. Unlike the bundled default and an override file, these sources get
      // the ';' list delimiter.
      sources.addAll(
        validFiles.stream()
          .map(url ->
            Source.URI(Source.Format.NVL, Errors.rethrow().get(url::toURI))
              .withListDelimiter(LIST_DELIMITER))
          .collect(Collectors.toList()));
    }
    
    sources.add(Source.SYS.withListDelimiter(LIST_DELIMITER));
    sources.add(Source.ENV.withListDelimiter(LIST_DELIMITER));

    return new BaseServerConfigurationBuilder(sources.toArray(new Source[0]));
  }

  /**
   * Starts one thread that finishes initialization once the database answers. The caller does not
   * wait for it, and any failure on that thread ends the JVM with status 1.
   */
  private static void startAsync(final File homeDir,
          final File batchStoragePath,
          final Properties dbProps,
          final String[] hbResources,
          final Properties authProps,
          final int retrySecs,
          final boolean isDevEnv) {

    final String jdbcUrl = dbProps.getProperty("scanapp.jdbc.url.app");

    // initialize DB
    Thread initThread = new Thread(() -> {
      // Probe loop: it retries until a connection opens. With retrySecs at 30 it waits 30 * 1000 =
      // 30000 ms between tries, and an interrupt only cuts a wait short.
      while (true) {
        try {
          // open a connection just to check if the DB is accessible.
          // will fail if the DB is not accessible
          Connection conn = DriverManager.getConnection(jdbcUrl, authProps);
          // if no exception was thrown, all is fine.
          SafeMethods.close(conn);

        } catch (SQLException ex) {
          LOG.warn("Cannot establish connection to Database, will retry in " + retrySecs + " sec. Caught exception is:", ex);
          try {
            Thread.sleep(retrySecs * 1000);
          } catch (InterruptedException tie) {
            // ignore
          }
          continue;
        }
        LOG.info("Connection to Database established, finishing with initialization...");
        break;
      }
      try {
        // The schema version must equal ConfigConst.DBVERSION exactly as a string before Hibernate
        // starts.
        String schemaVersion = PersistenceUtil.getDbSchemaVersion(dbProps);
        if (!schemaVersion.equals(ConfigConst.DBVERSION)) {
          throw new Exception("Incompatible Schema version: '"
                  + schemaVersion + "', expected: '" + ConfigConst.DBVERSION + "'");
        }

        // Hibernate is initialized before the daemon and before checkCreateInstanceRecord, which
        // stores the instance record and hands it to the daemon.
        HibernateUtil.initialize(dbProps, hbResources);
        ReleaseDaemon.initialize(batchStoragePath);

        ReleaseInstance relInstance = checkCreateInstanceRecord();

        //------------------------------------------------------------------
        // WEB-INF directory used to locate a license file
        // At this point it is assumed that:
        //   - Server project is on the same level as persistence project
        File webInfDir;
        // Development tries two build layouts and fails if neither exists; production uses
        // ../server/WEB-INF, relative to the working directory.
        if (isDevEnv) {
          webInfDir = new File("../server/build/web/WEB-INF");
          if (!webInfDir.exists()) {
            webInfDir = new File("../server/build-exploded-war/web/WEB-INF");
            if (!webInfDir.exists()) {
              throw new Exception("In development mode the server project must be built in "
                      + "order to run the Release Daemon!");
            }
          }
        } else {
          webInfDir = new File("../server/WEB-INF");
        }

        // Define the attributes used from the licensing property file
        Properties licProps = new Properties();
        File licPropFile = new File(webInfDir, "licensing.properties");
        // A missing properties file or a load error leaves licProps empty, which skips licensing
        // below.
        if (licPropFile.exists()) {
          try (InputStream in = Files.newInputStream(licPropFile.toPath())) {
            licProps.load(in);
          } catch (IOException ex) {
            LOG.error("Error while loading Licensing properties file", ex);
          }
        }
        URL licUrl = null;
        // Determine the license file and create a URL pointing to it
        String licFileProperty = licProps.getProperty("scanapp.lic.license");
        // The license file named by scanapp.lic.license is resolved inside WEB-INF; licensing
        // starts only when that file exists.
        if (licFileProperty != null && !licFileProperty.isEmpty()) {
          File licenseFile = new File(webInfDir, licFileProperty);
          if (licenseFile.exists()) {
            licUrl = new URL("file:" + licenseFile.getAbsolutePath());
          }
        }
        if (licUrl != null) {
          Configurator.setLevel("Licensing", Level.WARN);

          // The validation callback checks the MAC addresses and the expiry date.
          Licensing.initialize(LicenseAttribute.LicenseType.MIRIRIA_WEB_SERVER, webInfDir, null,
                  (validator, macs, type) -> {
                    validator.validateMacAddress(macs);
                    validator.checkExpiration();
          });
          // When the license carries the max-users attribute, a ResourceSemaphoreImpl with that
          // limit is registered for it; otherwise no semaphore exists and stop() skips it.
          Integer nuanceMaxUsers = (Integer) Licensing.getLicense().getAttribute(LicenseAttribute.NUANCE_MAX_USERS);
          if (nuanceMaxUsers != null) {
            LOG.info(String.format("Registering ResourceSemaphore for %s with max %d",
                    LicenseAttribute.NUANCE_MAX_USERS.getId(), nuanceMaxUsers));
            semNuanceMaxUsers = new ResourceSemaphoreImpl(LicenseAttribute.NUANCE_MAX_USERS, nuanceMaxUsers);
            ResourceSemaphore.registerForAttribute(LicenseAttribute.NUANCE_MAX_USERS, semNuanceMaxUsers);
          } else {
            LOG.info("License does not include nuance");
          }
        }

        //------------------------------------------------------------------
        ReleaseDaemon.instance().setStatsEnabled(ConfigConst.getBooleanProperty("batch_audit", false));

        // The default of 200 applies when the property is absent; in that case each worker JVM
        // gets -Dmiriria_default_page_dpi=200.
        int dpi = ConfigConst.getIntegerProperty("default_page_dpi", 200);
        ReleaseDispatcher.getInstance().getWorkerHelper().getJvmOptions().add(String.format("-D%s=%d", "miriria_default_page_dpi", dpi));
        // The NIO method set in start() is forwarded in lower case under the imagenio key.
        ReleaseDispatcher.getInstance().getWorkerHelper().getJvmOptions().add(String.format("-D%s=%s", PROPERTY_IMAGENIO, FreeImageHelper.getNIOMethod().name().toLowerCase()));
        // start batch releasing
        try {
          // Only a ReleaseDaemonStoppingException aborts startup here; other failures while
          // resuming locked batches are logged, and polling starts anyway.
          ReleaseDaemon.instance().resumeLockedBatches();
        } catch (Exception ex) {
          if (ex instanceof ReleaseDaemonStoppingException) { // this is bad enough, kick out of outer catch
            throw ex;
          } else {
            LOG.error("Error while resuming release of locked batches", ex);
            // keep on truckin...
          }
        }
        ReleaseDaemon.instance().startPollingForBatches();

        // Needs the stored instance record, so it runs after checkCreateInstanceRecord.
        startClusterHeartbeat(relInstance);

        // The HTTP API is optional: it starts only when released.http.properties exists in the
        // home directory and its config reports enabled.
        File httpPropsFile = new File(homeDir, "released.http.properties");
        if (httpPropsFile.exists()) {
          HttpServerConfig httpServerConfig = new HttpServerConfig(httpPropsFile);
          if (httpServerConfig.enabled()) {
            HttpAPI.initialize(httpServerConfig);
          }
        }

        Monitoring.initialize(instUuid);

        LOG.info("Release Daemon successfully initialized");

      } catch (Exception ex) {
        // A ReleaseDaemonStoppingException exits without logging; anything else is logged first.
        // In both cases the JVM ends with status 1.
        if (!(ex instanceof ReleaseDaemonStoppingException)) {
          LOG.error("Error while initializing -- RELEASE DAEMON NOT PROPERLY STARTED!!!", ex);
        }
        System.exit(1);
      }
    }, "Async Start Thread");
    initThread.start();
  }

  /**
   * Builds the instance record from instUuid, the canonical host name (passed twice), the home
   * property and the plugin version string. The record returned by saveOrUpdateComponentInstance,
   * not the initial object, is what the daemon and the heartbeat use.
   */
  private static ReleaseInstance checkCreateInstanceRecord() throws IOException {
    String hostName = InetAddress.getLocalHost().getCanonicalHostName();
    // Raw property value rather than the resolved homeDir, so it is null if the property was not
    // set.
    String homeDir = System.getProperty(PROPERTY_HOME_DIRECTORY);
    String pluginVersionInfo = getPluginVersionInfo();
    ReleaseInstance initialInstance = new ReleaseInstance(instUuid, hostName, hostName, homeDir, pluginVersionInfo);
    ReleaseInstance relInstance = (ReleaseInstance) ComponentInstanceUtil.saveOrUpdateComponentInstance(initialInstance);
    ReleaseDaemon.instance().setReleaseInstanceInfo(relInstance);
    LOG.info("Release instance object is: " + relInstance.detailsString());
    return relInstance;
  }

  /**
   * Builds a JSON-like array from the manifests of the destination plugin class loaders. Any
   * IOException returns null, and if no entry was written the result is an empty string.
   */
  private static String getPluginVersionInfo() {
    List<URL> resources = new ArrayList<URL>();
    try {
      List<CustomClassLoader> dcls = ReleaseDaemon.instance().getDestClassLoaders();
      if (dcls != null && dcls.size() > 0) {
        for (CustomClassLoader ccl : dcls) {
          Enumeration<URL> r = ccl.getResources("META-INF/MANIFEST.MF");
          while (r.hasMoreElements()) {
            URL url = r.nextElement();
            // getResources also returns manifests reachable through parent loaders; only URLs
            // whose path contains this loader's name are kept.
            if (url.getPath().contains(ccl.getName())) {
              resources.add(url);
            }
          }
        }
      }
    } catch (IOException ex) {
      LOG.error("getPluginInfo -> Error while trying to get the manifest resources: " + ex.getMessage());
      return null;
    }

    StringBuilder versionInfo = new StringBuilder("[");

    if (resources.size() > 0) {
      for (URL url : resources) {
        InputStream inputStream = null;
        try {
          inputStream = url.openStream();
          Manifest manifest = new Manifest(inputStream);
          Attributes mainAttribs = manifest.getMainAttributes();

          String pluginDestinationName = mainAttribs.getValue("Plugin-Destination-Name");
          // Example: a manifest with Plugin-Destination-Name X and Implementation-Version 1.2
          // appends {"dn": "X","iv": "1.2"}, with a trailing comma. Manifests without a
          // destination name add nothing.
          if (pluginDestinationName != null && !pluginDestinationName.isEmpty()) {
            versionInfo.append("{\"dn\": \"" + pluginDestinationName + "\"");

            String implementationVersion = mainAttribs.getValue("Implementation-Version");
            if (implementationVersion != null && !implementationVersion.isEmpty()) {
              versionInfo.append(",\"iv\": \"" + implementationVersion + "\"");
            }
            String compatibilityVersion = mainAttribs.getValue("Compatibility-Version");
            if (compatibilityVersion != null && !compatibilityVersion.isEmpty()) {
              versionInfo.append(",\"cv\": \"" + compatibilityVersion + "\"");
            }
            versionInfo.append("},");
          }
        } catch (IOException ex) {
          LOG.error("getPluginInfo -> Error while parsing manifest resources: " + ex.getMessage());
          return null;
        } finally {
          SafeMethods.close(inputStream);
        }
      }
    }

    versionInfo.append("]");

    // When nothing was appended, the buffer is exactly "[]", and it becomes an empty string.
    if (versionInfo.toString().equals("[]")) {
      versionInfo = new StringBuilder();
    }

    LOG.info("Found plugin versioning information (json): " + versionInfo);

    return versionInfo.toString();
  }

  /**
   * Setup that needs no database: counter variable callbacks, early annotation class
   * initialization, the rubberstamp archive and the brand product name.
   */
  private static void initMiscPreDb() {
    // register our counter var funcs (possibly registered by others too when those're loaded)
    DynaFieldEvaluator.registerDefaultEvalCallback(DynaFieldEvaluator.createEvalCBForCounterVAR(
      UniqueDbidGenerator.getDbICounterVarCB()));

    // touch the arrow size property so the annotation class gets initialized early
    IPageAnnotation.PROPERTY_ARROW_SIZE.getName();

    // locate possibly overridden rubberstamps archive file
    String rsPath = config.getReleasedRubberstampsArchivePath();
    if (StringUtils.nullOrEmpty(rsPath)) {
      // The default is relative, so it is resolved against the working directory, not the home
      // directory.
      rsPath = "lib/rubberstamps.jar";
    }
    File rsFile = new File(rsPath);
    if (!rsFile.exists()) {
      LOG.warn(String.format("The rubberstamps archive file %s does not exist. Please check your configuration file", rsFile.getAbsolutePath()));
      // A missing archive only produces a warning, and AnnotationImageManager then receives null.
      rsFile = null;
    } else {
      LOG.info(String.format("Using rubberstamps from archive file: %s", rsFile.getAbsolutePath()));
    }

    // initialize AnnotationImageManager with the rubberstamps archive, or null if none was found
    AnnotationImageManager.init(rsFile);

    String productName = Brand.getInstance().getString(Brand.PRODUCT_NAME);
    LOG.info("Successfully read product name: " + productName);

  }


  /**
   * Locates the Nuance binary directory. If it can not be found this returns
   * <code>null</code>.
   *
   * <br>
   * <br>
   *
   * If a bin path is configured and contains the Nuance kernel library, that
   * directory is used. Otherwise, on Linux, the highest versioned
   * nuance-omnipage-csdk directory under /usr/local/lib is used. On Windows
   * no directory is returned.
   *
   * @param nuanceBinPath
   * @return The File of the Nuance binary directory, or <code>null</code> if no
   * such thing can be ascertained, or if Nuance is not installed.
   */
  private static File locateNuanceBinDir(String nuanceBinPath) {

    // Only Windows and Linux have a kernel file name, so other systems return null even when a
    // path is configured. A configured path without the kernel file falls through to the default
    // lookup below.
    if (!StringUtils.nullOrEmpty(nuanceBinPath)) {
      LOG.info(String.format("Using nuance.bin.path=%s", nuanceBinPath));

      String kernelFileName = null;
      if (OsUtils.isPlatform(OsUtils.OperatingSystemType.WINDOWS)) {
        kernelFileName = "KernelAPI.dll";
      } else if (OsUtils.isPlatform(OsUtils.OperatingSystemType.LINUX)) {
        kernelFileName = "libkernelapi.so";
      } else {
        return null;
      }

      File nuanceBinDir = new File(nuanceBinPath);
      File kernelFile = new File(nuanceBinDir, kernelFileName);
      if (kernelFile.exists()) {
        return nuanceBinDir;
      }

    }

    // On Windows, when no usable path is configured, there is no fallback search.
    if (OsUtils.isPlatform(OsUtils.OperatingSystemType.WINDOWS)) {
      return null;
    } else if (OsUtils.isPlatform(OsUtils.OperatingSystemType.LINUX)) {

      // If the accepted location of the compatibility binaries changes
      // in the future then so will a lot of other stuff in this code, so I
      // think its fine to hard-code the path here.
      Pattern pat = Pattern.compile("nuance-omnipage-csdk(-\\w+)?-(?<vMajor>\\d+)\\.(?<vMinor>\\d+)(?:-[0-9.]+)?");
      // Sorts candidate directories with the highest version first: names matching the pattern
      // compare by major * 1000000 + minor, and anything else compares by reversed name order.
      Comparator<File> comp = new Comparator<File>() {

        @Override
        public int compare(File f1, File f2) {
          try {
            // try to sort based on version, higher versions first
            Matcher m1 = pat.matcher(f1.getName());
            Matcher m2 = pat.matcher(f2.getName());
            // lousy majorVersion*1mil + minorVersion scheme, but should hold up until we reach minor versions
            // of 10,000+, and there's little reason for that to happen
            if (m1.matches() && m2.matches()) {
              // Once again, this is a higher version = lower on list
              int v1 = Integer.parseInt(m1.group("vMajor")) * 1000000 + Integer.parseInt(m1.group("vMinor"));
              int v2 = Integer.parseInt(m2.group("vMajor")) * 1000000 + Integer.parseInt(m2.group("vMinor"));
              // Example: names ending in -21.1 and -20.3 give 21000001 and 20000003; compare(20.3,
              // 21.1) = 21000001 - 20000003 > 0, so 21.1 sorts first.
              return v2 - v1;
            }
          } catch (Exception e) {
            // fall back to the name comparison below
          }
          // lousy fallback using the name... (won't work when we're on
          // 10, 11, etc)... this'll work ok for now though.
          return f2.getName().compareTo(f1.getName());
        }
      };

      // Only entries in /usr/local/lib whose names start with the prefix are considered, and the
      // first after sorting, which is the highest version, is chosen.
      File[] candidates = new File("/usr/local/lib").listFiles(new FilenameFilter() {

        @Override
        public boolean accept(File dir, String name) {
          // keep it vague
          return name.startsWith("nuance-omnipage-csdk");
        }
      });
      // listFiles returns null if the directory is missing or unreadable
      Optional<File> maybeDir = candidates == null
        ? Optional.empty() : Arrays.stream(candidates).sorted(comp).findFirst();

      File nuanceBinDir = maybeDir.isPresent() ? maybeDir.get() : null;

      if (nuanceBinDir != null) {
        LOG.info(String.format("Found Nuance binaries directory: %s", nuanceBinDir.getAbsolutePath()));
      } else {
        LOG.info("Nuance is not installed");
      }

      return nuanceBinDir;
    }
    // Not our operating system
    return null;
  }

  /**
   * Reads the settings with the scanapp.cluster. prefix through
   * ConfigurationProperties.loadFromDb, so it must run after Hibernate is up.
   */
  private static void startClusterHeartbeat(ReleaseInstance relInstance) {
    ConfigurationProperties clusterProps = ConfigurationProperties.loadFromDb(null, "scanapp.cluster.");
    heartbeat = new ClusterHeartbeat(clusterProps, relInstance);
    heartbeat.start();
  }

  /**
   * Each teardown step is guarded on its own, so a failure in one does not skip the later ones. It
   * ends by releasing a parked start thread, if there is one.
   */
  private static void stop() {
    stopped = true;
    if (LOG == null) { // Stopper in a JVM where start() never ran
      LOG = LogManager.getLogger(Main.class);
    }
    LOG.info("Stopping Release Daemon...");
    // A stop that arrives while the async thread is still waiting for the database finds the
    // daemon uninitialized and skips this step.
    if (ReleaseDaemon.isInitialized()) {
      ReleaseDaemon.instance().shutdown();
      try {
        ReleaseDaemon.instance().stopPolling();
      } catch (Exception ex) {
        LOG.error("Error while stopping Release Daemon", ex);
      }
    }

    // stop nuance pool resource semaphore if any.
    if (semNuanceMaxUsers != null) {
      semNuanceMaxUsers.shutdown();
    }

    try {
      LOG.info("Shutting down Hibernate");
      HibernateUtil.shutdown();
    } catch (Exception ex) {
      LOG.error("Error while shutting down Hibernate", ex);
    }

    try {
      if (dataSource != null) {
        LOG.debug("Shutting down main connection pool");
        dataSource.close();
        dataSource = null;
      }
    } catch (Exception ex) {
      LOG.error("Error while shutting down main connection pool", ex);
    }

    if (heartbeat != null) {
      heartbeat.shutdown();
    }

    LOG.debug("Stopping startup thread, if any...");
    synchronized (Main.class) {
      // After a non-blocking start, or when no start ran in this JVM, nothing is parked, and the
      // method returns here without the final "stopped" log.
      if (!startThreadBlocked) {
        LOG.debug("No startup thread to stop, exiting.");
        return;
      }

      // Clears the blocking flag, wakes the start thread and waits until that thread has cleared
      // startThreadBlocked and notified back.
      while (startThreadBlocked) {
        startThreadShouldBlock = false;
        LOG.debug("Notifying startup thread...");
        Main.class.notifyAll();
        LOG.debug("Will wait to be notified back by exiting startup thread...");
        try {
          Main.class.wait();
          LOG.debug("Notified back by exiting startup thread...");
        } catch (InterruptedException tie) {
          // Ignore
        }
      }
      LOG.debug("Startup thread stopped.");
    }
    LOG.info("Release Daemon stopped.");
  }

  // wraps this functionality at one place so we can access it from 
  // here and other places significantly easier
  public interface IReleaseConfig {


    /**
     * The implementation is generated at runtime in initConfig by DynamicConfigImplementation over
     * configurationBuilder, with empty, 0, false or empty-list values for unset properties.
     */
    String getReleasedPageImageDirectory();
    public int getReleasedBatchReleaseMaxAttempts();
    public int getReleasedBatchPollingInterval();
    public int getReleasedBatchMaxCount();
    public int getReleasedQueueLowCount();
    public List<String> getReleasedJobWhitelist();
    public String getExtlibDir();
    public List<String> getExtlibNoparentclassloaderList();

    @Deprecated
    public String getLoggingConfigurationFile();

    public String getReleasedRubberstampsArchivePath();
    public String getNuanceBinPath();
    public int getNuanceSearchablePdfSoftTimeoutSec();
    public int getReleasedDbConnectRetrySecs();
    public boolean isStopAfterConfig();
    public String getImageNIO();
    public int getPdfgenMaxMemoryMb();

  }

  /**
   * Same behaviour as Main.main: the starting thread blocks until stop() releases it.
   */
  @SuppressWarnings({"UseOfSystemOutOrSystemErr", "ThreadResultIgnored"})
  public static class BlockingStarter {

    public static void main(String args[]) throws Exception {
      startThreadShouldBlock = true;
      start();
    }
  }

  /**
   * start() returns after launching the async init thread and registering the shutdown hook;
   * stop() later finds no blocked thread.
   */
  @SuppressWarnings({"UseOfSystemOutOrSystemErr", "ThreadResultIgnored"})
  public static class NonBlockingStarter {

    public static void main(String args[]) throws Exception {
      startThreadShouldBlock = false;
      start();
    }

  }

  /**
   * Runs stop() in the JVM where it is invoked; its handshake can release only a start thread
   * parked in that same JVM.
   */
  @SuppressWarnings({"UseOfSystemOutOrSystemErr", "ThreadResultIgnored"})
  public static class Stopper {

    public static void main(String args[]) throws Exception {
      stop();
    }
  }

}
