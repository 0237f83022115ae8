package scanclient.model;

/**
 * A document: holds the pages. Table Nodes, ntype 'D'.
 */
public class Document extends WNode {
    private long formTypeId;

    public Document() {
    }

    @Override
    protected String getNodeType() {
        return "D";
    }

    private long getFormTypeId() {
        return formTypeId;
    }

    private void setFormTypeId(long formTypeId) {
        this.formTypeId = formTypeId;
    }
}
