package scanserver.released.rdpi;

import java.util.Map;

/**
 * The parameters a release destination is configured with.
 */
public interface ReleaseDestinationConfiguration {

	String getParameter(String name);

	Map<String, String> getParameters();
}
