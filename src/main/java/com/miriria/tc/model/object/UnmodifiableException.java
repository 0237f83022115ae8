package com.miriria.tc.model.object;

/**
 * Thrown on an attempt to change a node its context does not allow to change.
 */
public class UnmodifiableException extends RuntimeException {

    public UnmodifiableException(String message) {
        super(message);
    }
}
