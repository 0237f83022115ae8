package com.miriria.tc.model.object;

import java.util.List;

/**
 * A node of a batch tree as the workflow actors and release destinations see it.
 */
public interface INode {
    long getId();

    /** "Batch", "Folder", "Document" or "Page". */
    String getTypeName();

    String getName();

    /** The position among the parent's children. */
    int getNodeIndex();

    int getPageCount();

    List<IPage> getPages();

    List<IDocument> getDocuments();

    List<INode> getChildren();

    INode getParent();

    IBatch getBatch();

    List<IField> getFieldsAsList();
}
