package scanserver;

/**
 * Names under which the scan server web app binds its shared objects in JNDI.
 */
public final class JndiNames {

    /** The web app's own sub-context of the initial context. */
    public static final String SUBCONTEXT = "scanapp";

    /** The workflow engine, under {@link #SUBCONTEXT}. */
    public static final String WFLOW_ENGINE = "WorkflowEngine";

    private JndiNames() {
    }
}
