package scanserver.importd;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.clientcomp.ClientComponentInfo;
import scanclient.model.UuidUtil;

import daltetec.freeimage.FreeImageHelper;

import scanserver.config.ConfigurationUtils;
import scanserver.importd.config.IImportConfig;
import scanserver.importd.sources.ExtLibLoader;

/**
 * Starts the import daemon from its home folder (system property importd.home, else the working
 * folder): settings (AppScope), extension libraries, the instance uuid, the connection to the scan
 * server and the daemon over the folders config/ (source configurations), ignore-info/ and
 * permanent-failures/. The daemon runs until the JVM is stopped.
 */
public class Main {

	public static final String CONFIG_DIR = "config";
	private static final String IGNORE_INFO_DIR = "ignore-info";
	private static final String PERMANENT_FAILURE_DIR = "permanent-failures";

	public static void main(String[] args) throws IOException {
		String devFlag = System.getProperty("netbeans");
		boolean isDevEnv = devFlag != null && devFlag.equals("true");
		File homeDir = ConfigurationUtils.homeDir(AppScope.PROPERTY_HOME_DIRECTORY);
		ConfigurationUtils.configLog4J(homeDir, isDevEnv, AppScope.ENV_LOG4J2_FILE);
		Logger log = LogManager.getLogger(Main.class);
		log.info("Import daemon starting in {}", homeDir.getAbsolutePath());

		ImportDaemon daemon = createDaemon(homeDir, isDevEnv);
		daemon.start();
		Runtime.getRuntime().addShutdownHook(new Thread(daemon::stop, "ShutdownThread"));
	}

	/**
	 * The daemon of the home folder, not started yet.
	 */
	static ImportDaemon createDaemon(File homeDir, boolean isDevEnv) throws IOException {
		AppScope.init(homeDir, isDevEnv);
		IImportConfig config = AppScope.getConfig();
		ExtLibLoader.init(homeDir.toPath(), config);
		FreeImageHelper.setNIOMethod(config.getImageNIO());
		ClientComponentInfo info = new ClientComponentInfo(ClientComponentInfo.ComponentType.ImportDaemon,
				loadCreateInstanceUuid(homeDir), homeDir.getAbsolutePath());
		ServerConnector srvConn = new ServerConnector(info, config.getImportdServerUrl(), config.getImportdServerUsername(),
				config.getImportdServerPassword(), true);
		File ignoreInfoDir = new File(homeDir, IGNORE_INFO_DIR);
		File permanentFailureDir = new File(homeDir, PERMANENT_FAILURE_DIR);
		ImportEngineImpl engine = new ImportEngineImpl(srvConn, ignoreInfoDir, permanentFailureDir);
		return new ImportDaemon(new File(homeDir, CONFIG_DIR), ignoreInfoDir, permanentFailureDir, srvConn, engine);
	}

	/**
	 * @return the uuid of this daemon, kept in the file named by importd.uuid.file, else in
	 *         uuid.properties of the home folder (made on the first call)
	 */
	public static String loadCreateInstanceUuid(File homeDir) throws IOException {
		String prop = System.getProperty(AppScope.PROPERTY_UUID_FILE);
		File uuidFile = prop != null ? new File(prop) : new File(homeDir, "uuid.properties");
		return UuidUtil.readOrCreateAndSaveUuid(uuidFile, AppScope.PROPERTY_INSTANCE_UUID);
	}
}
