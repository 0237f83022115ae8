/*
 * Identifies a user that ScanserverLoginModule authenticated. Two principals are equal exactly
 * when their names are equal, so logout can remove the principal from the Subject's principal set.
 */
package scanserver.auth;

import java.io.Serializable;
import java.security.Principal;

/**
 * A user authenticated against the scan server's own user store (the "SystemAuthenticator").
 */
public class ScanserverPrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public ScanserverPrincipal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ScanserverPrincipal && name.equals(((ScanserverPrincipal) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
