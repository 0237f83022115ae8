package daltetec.model.release;

/**
 * Describes a release destination plug-in so that it can be installed (registered with
 * META-INF/services/daltetec.model.release.DestinationHelper).
 */
public interface DestinationHelper {

	String getName();

	/**
	 * @return the destination row to install, or null for none
	 */
	ReleaseDestination getDefinition();
}
