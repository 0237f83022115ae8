package scanclient.model.auth;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import scanclient.model.auth.perm.Permission;

/**
 * A group of users and the permissions it grants.
 */
public class Group implements Serializable {
    public static final String CLIENT_COMPONENTS = "ClientComponents";

    private long id;
    private String name;
    private Set<Permission> permissions = new HashSet<>();

    Group() {
    }

    public Group(String name) {
        this.name = name;
    }

    /**
     * The group of the client components (import daemon, ...) that log in to the server.
     */
    public static Group createClientComponentGroup() {
        return new Group(CLIENT_COMPONENTS);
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

    public Set<Permission> getPermissions() {
        return permissions;
    }

    private void setPermissions(Set<Permission> permissions) {
        this.permissions = permissions;
    }

    public void addPermission(Permission p) {
        permissions.add(p);
    }
}
