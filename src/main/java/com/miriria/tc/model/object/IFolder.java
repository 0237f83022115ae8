/*
 * A folder node of a batch tree, adding nothing to INode.
 */
package com.miriria.tc.model.object;

public interface IFolder extends INode {
}
