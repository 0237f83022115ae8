/*
 * Getters for the importer's settings: an external library directory and list, server username,
 * password and URL, and getImageNIO.
 */
package scanserver.importd.config;

import java.util.List;

public interface IImportConfig {

	String getExtlibDir();
	List<String> getExtlibNoparentclassloaderList();
	
	String getImportdServerUsername();
	String getImportdServerPassword();
	String getImportdServerUrl();
	
	String getImageNIO();
}
