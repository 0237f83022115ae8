/*
 * Loads document source configurations from the XML files in one directory. readConfigurations
 * checks the directory and passes each entry to readConfiguration, which deserializes it and
 * records the file it came from. It then collects the results. A file that fails to load is logged
 * and skipped instead of aborting the batch, and HTTP source configurations are left out of the
 * returned list.
 */
package scanserver.importd;

import com.miriria.importd.sources.DocumentSourceConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import scanclient.util.ObjUtils;

import scanserver.importd.sources.HttpSourceConfiguration;

public class ConfigurationReader {
	
	private final static Logger logger = Logger.getLogger(ConfigurationReader.class);
	
	public static List<DocumentSourceConfiguration> readConfigurations(String confDirPath) {
		logger.debug("Reading configuration from " + confDirPath);
		
		// A null path is rejected before any file access; a missing, non-directory or unreadable
		// path fails with a RuntimeException that names it.
		if (confDirPath == null) {
			throw new NullPointerException("Configuration directory cannot be null");
		}
		
		File confDir = new File(confDirPath);
		if (!confDir.exists() || !confDir.isDirectory()) {
			throw new RuntimeException(String.format(
					"Configuration directory %s does not exist", confDirPath));
		}
		
		if (!confDir.canRead()) {
			throw new RuntimeException(String.format(
					"Cannot read from configuration directory %s", confDirPath));
		}
		
		// Every entry is tried, not only XML files, in the order listFiles returns, which File
		// does not guarantee to be sorted; the returned list follows that order.
		File[] confFiles = confDir.listFiles();
		List<DocumentSourceConfiguration> dsConfigs = new ArrayList<>(confFiles.length);
		for (final File confFile : confFiles) {
			try {
				DocumentSourceConfiguration dsc = readConfiguration(confFile);
				// HTTP sources are skipped here
				if (!(dsc instanceof HttpSourceConfiguration)) {
					dsConfigs.add(dsc);
				}
			} catch (Exception ex) {
				logger.error("Failed to read configuration file "+confFile.getAbsolutePath(), ex);
			}
		}

		logger.debug(String.format("Successfully read %d configuration files", dsConfigs.size()));
		return dsConfigs;
	}
	
	/**
	 * A root object of another type makes the cast throw ClassCastException; on success the source
	 * file is stored on the result, and the trace calls are guarded so their strings are built
	 * only when tracing is on.
	 */
	public static DocumentSourceConfiguration readConfiguration(File confFile) throws IOException {
		if (logger.isTraceEnabled()) {
			logger.trace("Reading configuration file "+confFile.getAbsolutePath());
		}
		DocumentSourceConfiguration dsConfig = (DocumentSourceConfiguration)ObjUtils.objFromXml(confFile);
		dsConfig.setConfFile(confFile);
		
		if (logger.isTraceEnabled()) {
			logger.trace(String.format("Successfully read configuration for source: class=%s, name=%s, uniqueId=%s", 
					dsConfig.getClass().getName(), dsConfig.getName(), dsConfig.getUniqueResourceId()));
		}
		return dsConfig;
	}

}
