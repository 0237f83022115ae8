/*
 * Configuration for the HTTP batch source, pointing it at HttpSource.
 */
package scanserver.importd.sources;

import com.miriria.importd.sources.DocumentSourceConfiguration;

public class HttpSourceConfiguration extends DocumentSourceConfiguration {

	/**
	 * A constant, so every instance reports the same resource id.
	 */
	@Override
	public String getUniqueResourceId() {
		return "HttpSourceConfiguration";
	}

	@Override
	public String getDocumentSourceClassName() {
		return HttpSource.class.getName();
	}
}

//End of file HttpSourceConfiguration.java
