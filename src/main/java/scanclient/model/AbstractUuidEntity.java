package scanclient.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Base of entities identified by a uuid assigned when the object is created.
 */
public abstract class AbstractUuidEntity implements Serializable {
    private String id = UuidUtil.generateUuid();

    public String getId() {
        return id;
    }

    private void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.equals(id, ((AbstractUuidEntity) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
