package com.miriria.importd.sources;

/**
 * A call of the import engine (the server's jobs and batch transactions) or of a job script's
 * set-up failed.
 */
public class ImportException extends Exception {

	private static final long serialVersionUID = 1L;

	public ImportException(String message) {
		super(message);
	}

	public ImportException(String message, Throwable cause) {
		super(message, cause);
	}
}
