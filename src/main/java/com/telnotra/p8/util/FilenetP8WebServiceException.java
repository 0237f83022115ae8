package com.telnotra.p8.util;

/**
 * A failed call of the FileNet P8 web service, carrying the failure's message.
 */
public class FilenetP8WebServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public FilenetP8WebServiceException(String message) {
		super(message);
	}
}
