package com.telnotra.p8.dto;

/**
 * One row of the IndexFieldMapper parameter (a list stored as XML by ObjUtils): the P8 property,
 * its data type and the expression whose value it gets.
 */
public class FilenetP8TypeMapping {

	private final String p8SymbolicName;
	private final String p8DisplayName;
	private final String p8DataType;
	private final String itValue;
	private final boolean required;

	public FilenetP8TypeMapping(String p8SymbolicName, String p8DisplayName, String p8DataType, String itValue,
			boolean required) {
		this.p8SymbolicName = p8SymbolicName;
		this.p8DisplayName = p8DisplayName;
		this.p8DataType = p8DataType;
		this.itValue = itValue;
		this.required = required;
	}

	public String getP8SymbolicName() {
		return p8SymbolicName;
	}

	public String getP8DisplayName() {
		return p8DisplayName;
	}

	public String getP8DataType() {
		return p8DataType;
	}

	public String getItValue() {
		return itValue;
	}

	public boolean isRequired() {
		return required;
	}
}
