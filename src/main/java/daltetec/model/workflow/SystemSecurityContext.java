package daltetec.model.workflow;

import com.miriria.workflow.SecurityContext;

/**
 * The engine's own context: no user, so no access checks.
 */
public final class SystemSecurityContext implements SecurityContext {

    public static final SystemSecurityContext INSTANCE = new SystemSecurityContext();

    private SystemSecurityContext() {
    }
}
