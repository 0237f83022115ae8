package com.telnotra.p8.dto;

/**
 * A P8 object store as chosen in the destination's settings; stored as XML (ObjUtils) in the
 * ObjectStore parameter.
 */
public class FilenetP8ObjectStore {

	private final String objectId;
	private final String displayName;

	public FilenetP8ObjectStore(String objectId, String displayName) {
		this.objectId = objectId;
		this.displayName = displayName;
	}

	public String getObjectId() {
		return objectId;
	}

	public String getDisplayName() {
		return displayName;
	}
}
