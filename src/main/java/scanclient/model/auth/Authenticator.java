/*
 * Describes one authentication setup: an identifier, a sort position, the principal class name, a
 * configuration string, two flags and an ordered list of login modules. The public constructor
 * fills the four core fields, while description and the flags have public setters. Most getters
 * are private, so outside code reads only the identifier and the login modules.
 */
package scanclient.model.auth;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A JAAS authentication setup: its login modules, in order, and the principal class that names
 * the user. Identified by name (identifier); order gives the sequence of authenticators.
 */
public class Authenticator implements Serializable {
    private long id;
    private String identifier;
    /**
     * The position of this authenticator among the others; nothing here compares or checks it.
     */
    private int sortOrder;
    private String principalClass;
    private String configuration;
    private String description;
    /**
     * Both flags stay false unless their setters are called.
     */
    private boolean createUsers;
    private boolean refreshGroups;
    /**
     * Kept in list order; getLoginModules returns this live list, so modules are added or
     * reordered through it.
     */
    private List<AuthenticatorLoginModule> loginModules = new ArrayList<>();

    /**
     * The no-argument constructor leaves every field at its default and the module list empty.
     */
    Authenticator() {
    }

    public Authenticator(String identifier, int sortOrder, String principalClass, String configuration) {
        this.identifier = identifier;
        this.sortOrder = sortOrder;
        this.principalClass = principalClass;
        this.configuration = configuration;
    }

    private long getId() { return id; }
    private void setId(long id) { this.id = id; }
    public String getIdentifier() { return identifier; }
    private void setIdentifier(String identifier) { this.identifier = identifier; }
    private int getSortOrder() { return sortOrder; }
    private void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }
    private String getPrincipalClass() { return principalClass; }
    private void setPrincipalClass(String principalClass) { this.principalClass = principalClass; }
    private String getConfiguration() { return configuration; }
    private void setConfiguration(String configuration) { this.configuration = configuration; }
    private String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    private boolean isCreateUsers() { return createUsers; }
    public void setCreateUsers(boolean createUsers) { this.createUsers = createUsers; }
    private boolean isRefreshGroups() { return refreshGroups; }
    public void setRefreshGroups(boolean refreshGroups) { this.refreshGroups = refreshGroups; }

    public List<AuthenticatorLoginModule> getLoginModules() {
        return loginModules;
    }

    private void setLoginModules(List<AuthenticatorLoginModule> loginModules) {
        this.loginModules = loginModules;
    }
}
