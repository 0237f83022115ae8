package com.miriria.tc.model.object;

/**
 * The value of an index field on a node.
 */
public interface IField {
    String getName();

    String getValue();
}
