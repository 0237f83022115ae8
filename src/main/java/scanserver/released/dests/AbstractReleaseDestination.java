package scanserver.released.dests;

import scanserver.released.rdpi.ReleaseDestination;

/**
 * Base of the bundled release destinations.
 */
public abstract class AbstractReleaseDestination implements ReleaseDestination {

	/**
	 * Reads a boolean parameter value; null or empty reads as false.
	 */
	protected boolean getBooleanFromString(String value) {
		if (value == null || value.isEmpty()) {
			return false;
		}
		return Boolean.parseBoolean(value.trim());
	}
}
