package scanclient.model;

import java.io.Serializable;

/**
 * Base of entities with a generated long id and an optimistic-locking version.
 */
public abstract class AbstractVersionedEntity implements VersionedEntity, Serializable {
    private long id;
    private int version;

    public long getId() {
        return id;
    }

    private void setId(long id) {
        this.id = id;
    }

    @Override
    public int getVersion() {
        return version;
    }

    private void setVersion(int version) {
        this.version = version;
    }
}
