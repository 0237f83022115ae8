package scanclient.tc.model.objectimpl;

import com.miriria.tc.model.object.INode;
import com.miriria.tc.model.object.UnmodifiableException;

import scanclient.model.Batch;
import scanclient.model.Document;
import scanclient.model.Folder;
import scanclient.model.Page;
import scanclient.model.WNode;

import daltetec.model.RuntimeEnv;

/**
 * Wraps model nodes into INode objects and decides which nodes may be changed through them.
 */
public abstract class TCContext {
    private final RuntimeEnv env;

    protected TCContext(RuntimeEnv env) {
        this.env = env;
    }

    public INode getTCNode(WNode node) {
        if (node == null) {
            return null;
        }
        if (node instanceof Batch) {
            return new TCBatch((Batch) node, this);
        }
        if (node instanceof Folder) {
            return new TCFolder((Folder) node, this);
        }
        if (node instanceof Document) {
            return new TCDocument((Document) node, this);
        }
        return new TCPage((Page) node, this);
    }

    /**
     * Throws UnmodifiableException with the message when the node may not be changed here.
     */
    public abstract void modifyCheck(WNode node, String message);

    /**
     * Read-only: no node may be changed.
     */
    public static class TCROContext extends TCContext {
        public TCROContext(RuntimeEnv env) {
            super(env);
        }

        @Override
        public void modifyCheck(WNode node, String message) {
            throw new UnmodifiableException(message);
        }
    }

    /**
     * The given node and the nodes below it may be changed.
     */
    public static class TCRWContext extends TCContext {
        private final WNode root;

        public TCRWContext(WNode root, RuntimeEnv env) {
            super(env);
            this.root = root;
        }

        @Override
        public void modifyCheck(WNode node, String message) {
            if (node == null || !node.isNodeAncestor(root)) {
                throw new UnmodifiableException(message);
            }
        }
    }

    /**
     * The server's read-write context for the node a process works on.
     */
    public static class TCRWSrvContext extends TCRWContext {
        public TCRWSrvContext(WNode root) {
            super(root, RuntimeEnv.server);
        }
    }
}
