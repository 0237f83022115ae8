package scanserver.util.hibernate;

import org.hibernate.Session;
import org.hibernate.type.StringType;

import scanclient.util.ObjUtils;

import daltetec.util.SafeMethods;

/**
 * Base for upgrade jobs that move the DatabaseInfo version from targetVersion to newVersion around
 * a subclass-supplied doUpgrade, all in one transaction.
 */
public abstract class BaseUpgradeJob extends HibernateJob {

    protected final String targetVersion;
    protected final String newVersion;

    public BaseUpgradeJob(String targetVersion, String newVersion) {
        this.targetVersion = targetVersion;
        this.newVersion = newVersion;
    }

    /**
     * Called with the transaction already open. Its changes commit together with the final version
     * update, or roll back with it.
     */
    protected abstract void doUpgrade(Session hbs);

    @Override
    protected final void execute() {

        //Set the classloader for XStream to the classloader of this job class
        ObjUtils.getXStream().setClassLoader(getClass().getClassLoader());

        //Database upgrade is done in 3 steps:
        //Obtain write lock on version in DatabaseInfo, by changing it to temporary value,
        //then actual upgrade, then changing version to the new version.
        //This prevents concurrent upgrades against the same db and allows us to know which upgrades have already happened

        String interVersion = targetVersion + "-upgrading";
        Session hbs = newSession();
        try {
            hbs.beginTransaction();
            // For example, targetVersion "5.1" becomes "5.1-upgrading". A count of 0 means the db
            // is not at targetVersion or another upgrade already holds the marker.
            int rowcount = hbs.createSQLQuery("update DatabaseInfo set version = :interVersion " +
                    "where product = 'MiriRia' and version = :targetVersion")
                    .setParameter("interVersion", interVersion, StringType.INSTANCE)
                    .setParameter("targetVersion", targetVersion, StringType.INSTANCE)
                    .executeUpdate();
            if (rowcount != 1) {
                throw new RuntimeException("Invalid row count while setting database version: " + rowcount);
            }
            // The marker update is sent to the db before any upgrade work runs.
            hbs.flush();

            doUpgrade(hbs);
            hbs.flush();

            rowcount = hbs.createSQLQuery("update DatabaseInfo set version = :newVersion " +
                    "where product = 'MiriRia' and version = :interVersion")
                    .setParameter("newVersion", newVersion, StringType.INSTANCE)
                    .setParameter("interVersion", interVersion, StringType.INSTANCE)
                    .executeUpdate();
            if (rowcount != 1) {
                throw new RuntimeException("Invalid row count while setting database version: " + rowcount);
            }
            hbs.getTransaction().commit();

        } catch (Exception ex) {
            // Rolls back the marker along with whatever doUpgrade did in this transaction. Checked
            // exceptions are wrapped so execute needs no throws clause.
            SafeMethods.rollback(hbs.getTransaction());
            throw ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex);
        } finally {
            closeSession(hbs);
        }
    }
}
