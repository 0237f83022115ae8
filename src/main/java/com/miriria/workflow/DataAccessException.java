package com.miriria.workflow;

/**
 * Error while reading or writing the files or rows of a process' node.
 */
public class DataAccessException extends WorkflowException {

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(Throwable cause) {
        super(cause);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
