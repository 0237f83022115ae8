package scanclient.model;

/**
 * A folder of a batch: holds documents or folders. Table Nodes, ntype 'F'.
 */
public class Folder extends WNode {

    public Folder() {
    }

    @Override
    protected String getNodeType() {
        return "F";
    }
}
