package com.miriria.workflow;

/**
 * A step that splits a process into one sub-process per document or per folder of its node.
 */
public interface ForkStep extends Step {

    enum ForkLevel {
        Document, Folder
    }

    ForkLevel getForkLevel();
}
