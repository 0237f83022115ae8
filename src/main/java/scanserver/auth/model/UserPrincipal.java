package scanserver.auth.model;

import java.io.Serializable;
import java.security.Principal;

/**
 * A user authenticated by an outside identity provider (single sign-on); the principal class of the
 * "AuthenticationService" matcher that a new database gets.
 */
public class UserPrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public UserPrincipal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
