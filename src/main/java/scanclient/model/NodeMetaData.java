package scanclient.model;

import java.io.Serializable;

/**
 * A named data file attached to a node (e.g. an alternate image or the extracted entities as
 * JSON), stored in the batch directory. Table NodeMetaData(NodeId, type). Equal by uuid (by id
 * when it has none), so an object loaded again from the database equals the one in memory.
 */
public class NodeMetaData implements Serializable {

    public enum Type {
        ALT_IMAGE,
        EXTRACTED_ENTITIES
    }

    private long id;
    private String uuid = UuidUtil.generateUuid();
    private Type type;
    private String name;
    private String fileName;

    NodeMetaData() {
    }

    /**
     * The data file gets a name of its own in the batch directory, from the uuid.
     */
    public NodeMetaData(Type type, String name) {
        this.type = type;
        this.name = name;
        this.fileName = uuid + (type == Type.EXTRACTED_ENTITIES ? ".json" : ".dat");
    }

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

    public Type getType() {
        return type;
    }

    private void setType(Type type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The location of the data: the file name, relative to the batch directory.
     */
    public String getUri() {
        return fileName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NodeMetaData && (uuid != null ? uuid.equals(((NodeMetaData) o).uuid)
                : ((NodeMetaData) o).uuid == null && ((NodeMetaData) o).id == id);
    }

    @Override
    public int hashCode() {
        return uuid != null ? uuid.hashCode() : Long.hashCode(id);
    }
}
