/*
 * Adapts a model tree node to INode: reads go to the wrapped node, and each related node returned
 * (pages, documents, children, parent, batch) is wrapped anew through the same TCContext, so the
 * whole view shares one context. Every call builds fresh lists and fresh wrapper objects, so two
 * wrappers of one node are distinct instances.
 */
package scanclient.tc.model.objectimpl;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeNode;

import com.miriria.tc.model.object.IBatch;
import com.miriria.tc.model.object.IDocument;
import com.miriria.tc.model.object.IField;
import com.miriria.tc.model.object.INode;
import com.miriria.tc.model.object.IPage;

import scanclient.model.Document;
import scanclient.model.Page;
import scanclient.model.WNode;
import scanclient.model.index.Field;

/**
 * An INode over a model node.
 */
public abstract class TCNode<T extends WNode> implements INode {
    protected final T node;
    private final TCContext context;

    protected TCNode(T node, TCContext context) {
        this.node = node;
        this.context = context;
    }

    public WNode getWNode() {
        return node;
    }

    public T getWrappedObject() {
        return node;
    }

    public TCContext getContext() {
        return context;
    }

    @Override
    public long getId() {
        return node.getId();
    }

    @Override
    public String getTypeName() {
        // A PageEDoc reports the type name Page, the same as a plain page; any other node reports
        // its class's simple name, so a Document node gives Document.
        return node.getClass().getSimpleName().equals("PageEDoc") ? "Page" : node.getClass().getSimpleName();
    }

    @Override
    public String getName() {
        return node.getName();
    }

    @Override
    public int getNodeIndex() {
        TreeNode parent = node.getParent();
        // A node without a parent reports index 0, the same as a first child.
        return parent != null ? parent.getIndex(node) : 0;
    }

    @Override
    public int getPageCount() {
        return node.getPageCount();
    }

    @Override
    public List<IPage> getPages() {
        List<IPage> res = new ArrayList<>();
        for (Page p : node.getPages()) {
            // The cast holds because getTCNode wraps every node that is not a Batch, Folder or
            // Document as a TCPage.
            res.add((IPage) context.getTCNode(p));
        }
        return res;
    }

    @Override
    public List<IDocument> getDocuments() {
        List<IDocument> res = new ArrayList<>();
        for (Document d : node.getDocuments()) {
            res.add((IDocument) context.getTCNode(d));
        }
        return res;
    }

    @Override
    public List<INode> getChildren() {
        List<INode> res = new ArrayList<>();
        for (WNode c : node.getChildren()) {
            res.add(context.getTCNode(c));
        }
        return res;
    }

    @Override
    public INode getParent() {
        TreeNode parent = node.getParent();
        // A parent that is not a WNode gives null rather than a wrapper.
        return parent instanceof WNode ? context.getTCNode((WNode) parent) : null;
    }

    @Override
    public IBatch getBatch() {
        // A node with no batch makes getTCNode return null, and so this returns null.
        return (IBatch) context.getTCNode(node.getBatch());
    }

    /**
     * The node's values of the fields of its index class, in field order.
     */
    @Override
    public List<IField> getFieldsAsList() {
        List<IField> res = new ArrayList<>();
        // A node without an index class yields an empty list.
        if (node.getIndexClass() != null) {
            for (Field f : node.getIndexClass().getFields()) {
                // Each value is read once here, so the returned field is a snapshot that does not
                // follow later changes to the node.
                String value = node.getFieldValue(f);
                res.add(new IField() {
                    @Override
                    public String getName() {
                        return f.getName();
                    }

                    @Override
                    public String getValue() {
                        return value;
                    }
                });
            }
        }
        return res;
    }
}
