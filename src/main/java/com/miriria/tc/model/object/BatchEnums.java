package com.miriria.tc.model.object;

/**
 * Enumerations of batch state.
 */
public final class BatchEnums {

    /** The mode of a batch in its current step. */
    public enum Mode {
        READY,
        PROCESSING,
        SUSPENDED,
        ERROR,
        LOCKED
    }

    private BatchEnums() {
    }
}
