package com.miriria.workflow;

/**
 * Error of the workflow engine. It is unchecked: callers such as the release daemon call the
 * engine without declaring it.
 */
public class WorkflowException extends RuntimeException {

    public WorkflowException(String message) {
        super(message);
    }

    public WorkflowException(Throwable cause) {
        super(cause);
    }

    public WorkflowException(String message, Throwable cause) {
        super(message, cause);
    }
}
