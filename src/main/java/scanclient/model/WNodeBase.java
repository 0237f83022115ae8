package scanclient.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Root of the node entities, table Nodes. The column ntype tells the kind of node: B(atch),
 * F(older), D(ocument) or P(age).
 */
public abstract class WNodeBase implements Serializable, Cloneable {
    private long id;
    private String uuid = UuidUtil.generateUuid();
    private String name;
    private int priority;
    private Date createDate = new Date();
    private int savedVersion;

    public long getId() {
        return id;
    }

    private void setId(long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    private void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Date getCreateDate() {
        return createDate;
    }

    private void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    /**
     * Counts the saves of the node; the workflow engine raises it on every save.
     */
    public int getSavedVersion() {
        return savedVersion;
    }

    public void setSavedVersion(int savedVersion) {
        this.savedVersion = savedVersion;
    }

    /**
     * The value of the column ntype.
     */
    protected abstract String getNodeType();

    private void setNodeType(String nodeType) {
        // derived from the class
    }

    /**
     * A copy that is not saved yet: no id, a uuid of its own.
     */
    @Override
    protected WNodeBase clone() throws CloneNotSupportedException {
        WNodeBase copy = (WNodeBase) super.clone();
        copy.id = 0;
        copy.uuid = UuidUtil.generateUuid();
        return copy;
    }
}
