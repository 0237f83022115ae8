/*
 * Implements a mutable Swing tree node whose parent link and ordered child list are kept in step
 * by insert, add and the remove methods; setParent and the list from getChildren change only one
 * side. Traversals build a full list before enumerating it, so the tree may change while it is
 * walked. Batch, job, document and page lookups follow these links, and the page and document
 * counts are recomputed from the subtree on every read. Index field values are stored by field
 * name beside metadata and source properties, and clone makes a copy cut loose from the tree.
 */
package scanclient.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import scanclient.model.index.Field;
import scanclient.model.index.IndexClass;
import scanserver.model.StatsNodeSession;

/**
 * A node of the batch tree: a batch, folder, document or page. The tree works like
 * javax.swing.tree.DefaultMutableTreeNode; the children are kept in a list Hibernate maps with the
 * column SortOrder, the parent in the column pid.
 */
public abstract class WNode extends WNodeBase implements MutableTreeNode {
    /**
     * Any MutableTreeNode may be stored here; getParentNode reads it as null unless it is a
     * WNodeBase.
     */
    private MutableTreeNode parent;
    /**
     * The order of this list is the child order; insert, add and the remove methods keep each
     * child's parent pointing back here.
     */
    private List<WNode> children = new ArrayList<>();
    private IndexClass indexClass;
    private Map<String, String> fieldValues = new HashMap<>();
    private List<NodeMetaData> metaData = new ArrayList<>();
    /**
     * Cached counts; their getters overwrite them with a fresh count of the subtree, so a stored
     * value lasts only until the next read.
     */
    private int pageCount;
    private int documentCount;
    private transient StatsNodeSession statsNodeSession;
    /** Values a source attaches to the node (e.g. where an import came from). */
    private Map<String, String> properties = new HashMap<>();

    // ---- tree

    @Override
    public TreeNode getParent() {
        return parent;
    }

    /**
     * Only sets the pointer and leaves the new parent's child list as it is; insert and remove
     * update both sides.
     */
    @Override
    public void setParent(MutableTreeNode newParent) {
        this.parent = newParent;
    }

    private WNodeBase getParentNode() {
        return parent instanceof WNodeBase ? (WNodeBase) parent : null;
    }

    private void setParentNode(WNodeBase parentNode) {
        this.parent = (MutableTreeNode) parentNode;
    }

    /**
     * Returns the live list, not a copy: adding to it directly skips the parent update that insert
     * makes.
     */
    public List<WNode> getChildren() {
        return children;
    }

    private void setChildren(List<WNode> children) {
        this.children = children;
    }

    @Override
    public TreeNode getChildAt(int childIndex) {
        return children.get(childIndex);
    }

    @Override
    public int getChildCount() {
        return children.size();
    }

    @Override
    public int getIndex(TreeNode node) {
        return children.indexOf(node);
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    @Override
    public boolean isLeaf() {
        return children.isEmpty();
    }

    /**
     * Enumerates a copy, so children may be inserted or removed while the enumeration is walked.
     */
    @Override
    public Enumeration<? extends TreeNode> children() {
        return Collections.enumeration(new ArrayList<>(children));
    }

    /**
     * On a leaf the list is empty and get(0) throws IndexOutOfBoundsException.
     */
    public TreeNode getFirstChild() {
        return children.get(0);
    }

    /**
     * Moves the child here, at the given position, out of its former parent.
     */
    @Override
    public void insert(MutableTreeNode child, int index) {
        // isNodeAncestor counts this node too, so inserting a node into itself is also refused.
        if (isNodeAncestor((TreeNode) child)) {
            throw new IllegalArgumentException("new child is an ancestor");
        }
        MutableTreeNode oldParent = (MutableTreeNode) child.getParent();
        // Detaching comes first, so a child already here is taken out before it is re-added and
        // the index counts positions in the shortened list.
        if (oldParent != null) {
            oldParent.remove(child);
        }
        child.setParent(this);
        // The child must be a WNode for this cast to pass.
        children.add(index, (WNode) child);
    }

    public void add(MutableTreeNode child) {
        // If the child is already here, its removal inside insert shortens the list by one; with
        // children A, B, C, add(A) inserts at index 2 and gives B, C, A.
        insert(child, child.getParent() == this ? getChildCount() - 1 : getChildCount());
    }

    @Override
    public void remove(int index) {
        WNode child = children.remove(index);
        child.setParent(null);
    }

    @Override
    public void remove(MutableTreeNode child) {
        int idx = children.indexOf(child);
        if (idx < 0) {
            throw new IllegalArgumentException("argument is not a child");
        }
        remove(idx);
    }

    @Override
    public void removeFromParent() {
        if (parent != null) {
            parent.remove(this);
        }
    }

    public void removeAllChildren() {
        // Going from the last index down keeps every remaining index valid as entries are removed.
        for (int i = children.size() - 1; i >= 0; i--) {
            remove(i);
        }
    }

    @Override
    public void setUserObject(Object object) {
        throw new UnsupportedOperationException();
    }

    /**
     * True when the node is this node or one of its ancestors.
     */
    public boolean isNodeAncestor(TreeNode node) {
        for (TreeNode n = this; n != null; n = n.getParent()) {
            if (n == node) {
                return true;
            }
        }
        return false;
    }

    /**
     * The nearest ancestor (this node included) of the given class, or null.
     */
    public TreeNode getParentOfClass(Class<?> cls) {
        for (TreeNode n = this; n != null; n = n.getParent()) {
            if (cls.isInstance(n)) {
                return n;
            }
        }
        return null;
    }

    /**
     * Level order from this node; for a batch with children F and D1, where F holds D2, it yields
     * batch, F, D1, D2.
     */
    public Enumeration<WNode> breadthFirstEnumeration() {
        List<WNode> res = new ArrayList<>();
        Deque<WNode> queue = new ArrayDeque<>();
        queue.add(this);
        while (!queue.isEmpty()) {
            WNode n = queue.poll();
            res.add(n);
            queue.addAll(n.children);
        }
        return Collections.enumeration(res);
    }

    public Enumeration<WNode> postorderEnumeration() {
        List<WNode> res = new ArrayList<>();
        addPostorder(this, res);
        return Collections.enumeration(res);
    }

    /**
     * Children first, then the node itself, so the starting node always comes last; the recursion
     * goes as deep as the tree.
     */
    private static void addPostorder(WNode n, List<WNode> res) {
        for (WNode c : n.children) {
            addPostorder(c, res);
        }
        res.add(n);
    }

    /**
     * All nodes below this one, depth first.
     */
    public Collection<WNode> getAllDescendants() {
        List<WNode> res = Collections.list(postorderEnumeration());
        // Post-order ends with this node, so dropping the last element leaves just the
        // descendants; the list always holds at least this node before the removal.
        res.remove(res.size() - 1);
        return res;
    }

    /**
     * The batch this node belongs to (the node itself for a batch).
     */
    public Batch getBatch() {
        return (Batch) getParentOfClass(Batch.class);
    }

    public Job getJob() {
        Batch batch = getBatch();
        return batch != null ? batch.getJob() : null;
    }

    /**
     * The documents in this subtree (the node itself for a document).
     */
    public List<Document> getDocuments() {
        List<Document> res = new ArrayList<>();
        // Breadth-first order puts shallower documents first: for a batch holding folder F (with
        // D2) and then D1, the result is D1, D2 rather than tree order.
        for (Enumeration<WNode> e = breadthFirstEnumeration(); e.hasMoreElements(); ) {
            WNode n = e.nextElement();
            if (n instanceof Document) {
                res.add((Document) n);
            }
        }
        return res;
    }

    /**
     * The pages in this subtree in document order.
     */
    public List<Page> getPages() {
        List<Page> res = new ArrayList<>();
        for (Enumeration<WNode> e = postorderEnumeration(); e.hasMoreElements(); ) {
            WNode n = e.nextElement();
            if (n instanceof Page) {
                res.add((Page) n);
            }
        }
        return res;
    }

    // ---- counts kept in the row so that the database can sort by them

    public int getPageCount() {
        // Walks the whole subtree on every call and stores the result in the field.
        pageCount = getPages().size();
        return pageCount;
    }

    private void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getDocumentCount() {
        documentCount = getDocuments().size();
        return documentCount;
    }

    private void setDocumentCount(int documentCount) {
        this.documentCount = documentCount;
    }

    // ---- index data

    public IndexClass getIndexClass() {
        return indexClass;
    }

    public void setIndexClass(IndexClass indexClass) {
        this.indexClass = indexClass;
    }

    private Map<String, String> getFieldValues() {
        return fieldValues;
    }

    private void setFieldValues(Map<String, String> fieldValues) {
        this.fieldValues = fieldValues;
    }

    public String getFieldValue(Field field) {
        // Keyed by field name, so Field objects sharing a name share one value; null when none is
        // set.
        return fieldValues.get(field.getName());
    }

    public void setFieldValue(Field field, String value) {
        fieldValues.put(field.getName(), value);
    }

    private List<NodeMetaData> getMetaData() {
        return metaData;
    }

    private void setMetaData(List<NodeMetaData> metaData) {
        this.metaData = metaData;
    }

    public Collection<NodeMetaData> getAllMetaData() {
        return Collections.unmodifiableList(metaData);
    }

    public NodeMetaData getMetaDataByTypeAndName(NodeMetaData.Type type, String name) {
        // The first entry matching both type and name wins; Objects.equals lets a null name match
        // a null name.
        for (NodeMetaData md : metaData) {
            if (md.getType() == type && java.util.Objects.equals(md.getName(), name)) {
                return md;
            }
        }
        return null;
    }

    public void addMetaData(NodeMetaData data) {
        metaData.add(data);
    }

    public void removeMetaData(NodeMetaData data) {
        metaData.remove(data);
    }

    public void setStatsNodeSession(StatsNodeSession statsNodeSession) {
        this.statsNodeSession = statsNodeSession;
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public void addProperties(Map<String, String> props) {
        properties.putAll(props);
    }

    /**
     * A copy of the node alone: no parent, no children, no data files, not saved yet.
     */
    @Override
    protected WNode clone() throws CloneNotSupportedException {
        // WNodeBase.clone has already cleared the id and assigned a new uuid; the index class
        // reference is shared with the original.
        WNode copy = (WNode) super.clone();
        copy.parent = null;
        // New collections keep the copy from sharing lists and maps with the original, so changing
        // one leaves the other intact; metadata starts empty while field values and properties are
        // copied over.
        copy.children = new ArrayList<>();
        copy.fieldValues = new HashMap<>(fieldValues);
        copy.metaData = new ArrayList<>();
        copy.properties = new HashMap<>(properties);
        return copy;
    }
}
