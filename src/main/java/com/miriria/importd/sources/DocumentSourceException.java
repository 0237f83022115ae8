package com.miriria.importd.sources;

/**
 * A document source cannot go on: it failed to start, or a poll or a batch failed.
 */
public class DocumentSourceException extends Exception {

	private static final long serialVersionUID = 1L;

	public DocumentSourceException(String message) {
		super(message);
	}

	public DocumentSourceException(String message, Throwable cause) {
		super(message, cause);
	}

	public DocumentSourceException(Throwable cause) {
		super(cause);
	}
}
