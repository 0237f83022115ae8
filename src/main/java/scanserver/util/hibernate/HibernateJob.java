/*
 * Base class for a job that a HibernateJobExecutor runs. The executor injects itself through
 * setExecutor and supplies the session factory, metadata and database properties. useAdminCreds
 * selects which credentials those lookups use. Subclasses implement execute.
 */
package scanserver.util.hibernate;

import java.util.Properties;

import org.hibernate.Session;
import org.hibernate.boot.Metadata;

public abstract class HibernateJob {

    private HibernateJobExecutor executor;
    /**
     * Passed to each executor lookup, so subclasses set it before asking for sessions or metadata.
     */
    protected boolean useAdminCreds = false;

    void setExecutor(HibernateJobExecutor executor) {
        this.executor = executor;
    }

    /**
     * It is the responsibility of the HibernateJob
     * to close the session
     */
    protected Session newSession() {
        // Opens a session from the factory for the chosen credentials; it needs setExecutor to
        // have been called first.
        return executor.getSessionFactory(useAdminCreds).openSession();
    }
    protected void closeSession(Session hSession) {
        HibernateUtil.closeSession( hSession );
    }
    protected Metadata getMetadata() {
        return executor.getMetadata(useAdminCreds);
    }
    protected Properties getDbConfigProperties() {
        return executor.getDbConfigProperties();
    }

    protected String getOutput() {
        return "";
    }

    protected abstract void execute();

}
