package scanserver.jndi;

import java.util.HashSet;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <pre>
 * Helper class for working with JNDI Objects. Only bind and unbind Support.
 *
 * Concept:
 * User gives the name of the subcontext and it is created. Objects can be bind/unbind to/from this context.
 * On {@link #destroy()} the objects bound through this helper are unbound and the sub-context is destroyed.
 *
 * The subcontext will be created only if it is not already existing. If it is there, it is reused as long as
 * it is a Context.
 * </pre>
 *
 */
public final class JndiHelper {
    public static Logger logger = LogManager.getLogger(JndiHelper.class);
    private static Context ownCtx;
    private static String subcontextName;
    private static final Set<String> bindings = new HashSet<>();

    /**
     * Create or use JNDI sub-Context
     * @param subcontext
     */
    public static void initializeJndiSubcontext(String subcontext) {
        try {
            Context initCtx = new InitialContext();
            Object o;
            try {
                // A missing name raises NameNotFoundException here; it is handled the same as a
                // lookup that returns null.
                o = initCtx.lookup(subcontext);
            } catch (NameNotFoundException ex) {
                o = null;
            }

            // An existing Context under this name is reused; any other bound object is rejected
            // rather than replaced.
            if (o == null) {
                o = initCtx.createSubcontext(subcontext);
            } else if (!(o instanceof Context)) {
                throw new RuntimeException("Subcontext name already used");
            }
            ownCtx = (Context)o;
            subcontextName = subcontext;
        } catch (Exception ex) {
            logger.error("Error while initializing JNDI sub-context", ex);
            // The RuntimeException from the name-conflict check above is also caught here, so
            // every failure arrives wrapped in a RuntimeException.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Unbinds all objects bound through this helper and destroys the SubContext.
     * Only call this on Server Application shutdown.
     */
    public static void destroy() {
        // Does nothing if no sub-context was ever initialized.
        if (ownCtx != null) {
            // Only names recorded by bindObject are unbound. A failure on one name is logged and
            // the loop moves on to the rest.
            bindings.forEach(name -> {
                logger.debug("Unbinding {} from own subcontext", name);
                try {
                    ownCtx.unbind(name);
                } catch (NamingException ex) {
                    logger.error("Error while unbinding {} from own subcontext {}", name, subcontextName, ex);
                }
            });

            logger.debug("Destroying subcontext: {}", subcontextName);
            try {
                // A sub-context that is already gone is ignored.
                new InitialContext().destroySubcontext(subcontextName);
            } catch (NameNotFoundException e) {
                // all fine
            } catch (NamingException ex) {
                logger.error("Error while destroying subcontext", ex);
            }
        }
    }

    public static void bindObject(String name, Object obj) throws NamingException {
        logger.debug("Binding object of type {} with name {}", (obj == null ? "null" : obj.getClass().getName()), name);
        try {
            // Requires initializeJndiSubcontext to have run first.
            ownCtx.bind(name, obj);
        } finally {
            // The name is recorded even when bind throws, so destroy will still try to unbind it.
            bindings.add(name);
        }
    }

    public static void unbindObject(String name) throws NamingException {
        logger.debug("Unbinding object with name {}", name);
        try {
            ownCtx.unbind(name);
        } finally {
            // The name is dropped even if unbind fails.
            bindings.remove(name);
        }
    }

    public static boolean isAlreadyBound(String name) {
        return bindings.contains(name);
    }
}
