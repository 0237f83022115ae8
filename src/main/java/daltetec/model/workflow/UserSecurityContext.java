package daltetec.model.workflow;

import com.miriria.workflow.SecurityContext;

import scanclient.model.auth.User;

/**
 * An actor works on behalf of a user in a session. The user's access to the step is checked
 * unless checkUserAccess is false.
 */
public final class UserSecurityContext implements SecurityContext {

    private final User user;
    private final String userSessionId;
    private final boolean checkUserAccess;

    public UserSecurityContext(User user, String userSessionId, boolean checkUserAccess) {
        this.user = user;
        this.userSessionId = userSessionId;
        this.checkUserAccess = checkUserAccess;
    }

    public User getUser() {
        return user;
    }

    public String getUserSessionId() {
        return userSessionId;
    }

    public boolean shouldCheckUserAccess() {
        return checkUserAccess;
    }
}
