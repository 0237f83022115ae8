package scanclient.model.index;

import java.io.Serializable;

/**
 * An index field of an index class; node values are kept by field name.
 */
public class Field implements Serializable {
    private long id;
    private String name;

    Field() {
    }

    public Field(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    private void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }
}
