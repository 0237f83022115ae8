package scanclient.model.auth;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import scanclient.model.auth.perm.AdminPermission;
import scanclient.model.auth.perm.CustomPermission;
import scanclient.model.auth.perm.Permission;

import daltetec.model.workflow.StepImpl;

/**
 * A user, the authenticator that identifies it and its groups.
 */
public class User implements Serializable {
    private long id;
    private String userName;
    private String authenticator;
    private Set<Group> groups = new HashSet<>();
    private Group primaryGroup;
    /** Encrypted (EncryptUtils), checked by the system authenticator; none: the empty password. Never sent. */
    private transient String password;

    public User() {
    }

    public long getId() {
        return id;
    }

    private void setId(long id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    private String getAuthenticator() {
        return authenticator;
    }

    public void setAuthenticator(String authenticator) {
        this.authenticator = authenticator;
    }

    public Set<Group> getGroups() {
        return groups;
    }

    private void setGroups(Set<Group> groups) {
        this.groups = groups;
    }

    private Group getPrimaryGroup() {
        return primaryGroup;
    }

    public void setPrimaryGroup(Group primaryGroup) {
        this.primaryGroup = primaryGroup;
    }

    /**
     * An administrator, a holder of the all-steps permission, or of the permission for this step
     * of the job.
     */
    public boolean hasAccessToStep(StepImpl step, long jobInstanceId) {
        Permission stepPerm = new CustomPermission(CustomPermission.stepAccessKey(jobInstanceId, step.getName()));
        for (Group g : groups) {
            Set<Permission> perms = g.getPermissions();
            if (perms.contains(AdminPermission.INSTANCE) || perms.contains(CustomPermission.INSTANCE_ALL_STEPS)
                    || perms.contains(stepPerm)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A batch of the job is created at its start step, so this needs access to that step.
     */
    public boolean canCreateBatch(StepImpl startStep, long jobInstanceId) {
        return hasAccessToStep(startStep, jobInstanceId);
    }
}
