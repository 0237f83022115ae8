/*
 * Lazily builds one root JNDI context on the first request and returns that same context on every
 * later call, ignoring the environment passed in.
 */
package scanserver.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class JndiInitialContextFactoryImpl implements InitialContextFactory {
    /**
     * Static, so every instance of this factory hands out the same root context.
     */
    private static Context rootCtx;

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        if (rootCtx == null) {
            System.out.println("Creating JndiContextImpl");
            rootCtx = new JndiContextImpl();

            // Create the java:comp/env subcontexts
            try {
                Context compCtx = rootCtx.createSubcontext("java:comp");
                // Created under java:comp, so names beneath java:comp/env resolve.
                compCtx.createSubcontext("env");
            } catch (NamingException ex) {
                throw new RuntimeException("Error while creating java:comp/env subcontexts", ex);
            }
        }
        return rootCtx;
    }
}
