package daltetec.licensing;

import java.io.Serializable;

/**
 * One name of a named-licence entry set (scanserver.licensing.NamedLicenseEntrySet), serialized
 * with the set's other fields into its encrypted data.
 */
public class NamedLicenseEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String description;
	/** Id of the entry set the entry was made for */
	private final String entrySetId;
	private final long createdAt;

	public NamedLicenseEntry(String name, String description, String entrySetId, long createdAt) {
		this.name = name;
		this.description = description;
		this.entrySetId = entrySetId;
		this.createdAt = createdAt;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public long getCreatedAt() {
		return createdAt;
	}
}
