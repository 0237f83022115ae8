package scanclient.model.auth.perm;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A permission a group grants. Equal by class and uuidPart, so one loaded from the database equals
 * the constant it was saved from.
 */
public abstract class Permission implements Serializable {
    private long id;
    private String uuidPart;

    protected Permission() {
    }

    protected Permission(String uuidPart) {
        this.uuidPart = uuidPart;
    }

    /**
     * The permissions every database holds.
     */
    public static List<Permission> getAllPermissions() {
        return Arrays.asList(AdminPermission.INSTANCE, CustomPermission.INSTANCE_ALL_STEPS);
    }

    private long getId() {
        return id;
    }

    private void setId(long id) {
        this.id = id;
    }

    public String getUuidPart() {
        return uuidPart;
    }

    private void setUuidPart(String uuidPart) {
        this.uuidPart = uuidPart;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.equals(uuidPart, ((Permission) o).uuidPart);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), uuidPart);
    }
}
