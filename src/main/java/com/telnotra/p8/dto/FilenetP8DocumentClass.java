package com.telnotra.p8.dto;

/**
 * A P8 document class as chosen in the destination's settings; stored as XML (ObjUtils) in the
 * DocClass parameter.
 */
public class FilenetP8DocumentClass {

	private final String objectId;
	private final String displayName;

	public FilenetP8DocumentClass(String objectId, String displayName) {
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
