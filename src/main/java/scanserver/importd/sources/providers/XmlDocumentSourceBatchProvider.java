package scanserver.importd.sources.providers;

import java.io.File;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A plug-in of the XML document source, loaded from the daemon's extension libraries: it turns a
 * file found in the watch folder into a batch XML.
 */
public interface XmlDocumentSourceBatchProvider {

	/**
	 * @param configuration the source's settings, keyed by {@link BatchProviderConfigurationName}
	 */
	void start(Map<String, Object> configuration, Logger logger) throws BatchProviderLifecycleException;

	void stop() throws BatchProviderLifecycleException;

	String getName();

	/**
	 * @return the batch XML as a File or as a String
	 */
	Object getBatchAsXmlFileOrString(File file) throws BatchProviderException;
}
