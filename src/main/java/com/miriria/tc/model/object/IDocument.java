/*
 * A document node of a batch tree, adding nothing to INode.
 */
package com.miriria.tc.model.object;

public interface IDocument extends INode {
}
