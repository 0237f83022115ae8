/*
 * Runs one config-parameter command read from the job's DB config properties: config_param_op
 * selects set, delete or get, and param_name and param_value supply the arguments. Each branch
 * opens a fresh session and passes it to a helper that owns it. The writing helpers run their own
 * transaction, and every helper closes the session in its finally block. A get stores a message
 * that getOutput later hands back to the caller.
 */
package scanserver.util.hibernate;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.type.StringType;

import daltetec.util.SafeMethods;

public class ConfigParamJob extends HibernateJob {
    
    /**
     * Only a get replaces this, so after set or delete getOutput still returns the empty string.
     */
    private String output = "";

    @Override
    protected void execute() {

        String operation = getDbConfigProperties().getProperty("config_param_op");
        String name = getDbConfigProperties().getProperty("param_name");
        String value = getDbConfigProperties().getProperty("param_value");
        // Only set is matched ignoring case; delete and get must match exactly, and any other
        // operation opens no session and leaves output empty.
        if (operation.equalsIgnoreCase("set")) {
            setConfigParam(newSession(), name, value);
        }
        else if (operation.equals("delete")) {
            deleteConfigParam(newSession(), name);
        }
        else if (operation.equals("get")) {
            getConfigParam(newSession(), name);
        }        
    }

    private void setConfigParam(Session session, String name, String value) {

        try {
            session.beginTransaction();

            value = NullSafeString.writeDbString(value);

            // The count decides between insert and update, and rc is then reused to hold the
            // affected row count of whichever write runs.
            int rc = ((Number) session.createSQLQuery("select count(*) from ConfigurationParameters where name=:name")
                    .setParameter("name", name, StringType.INSTANCE)
                    .uniqueResult()).intValue();

            if (rc == 0) {
                //New param
                rc = session.createSQLQuery("insert into ConfigurationParameters(name, value) values(:name, :value)")
                        .setParameter("name", name, StringType.INSTANCE)
                        .setParameter("value", value, StringType.INSTANCE)
                        .executeUpdate();
                if (rc != 1) {
                    throw new RuntimeException("Failed to insert config param");
                }
            }
            else {
                //Existing param, update it
                rc = session.createSQLQuery("update ConfigurationParameters set value=:value where name=:name")
                        .setParameter("name", name, StringType.INSTANCE)
                        .setParameter("value", value, StringType.INSTANCE)
                        .executeUpdate();
                if (rc != 1) {
                    throw new RuntimeException("Failed to update config param");
                }
            }

            session.getTransaction().commit();
        } catch (Exception ex) {
            // Every failure, including the row-count checks above, is rolled back and rethrown as
            // a RuntimeException wrapping the cause.
            SafeMethods.rollback(session.getTransaction());
            throw new RuntimeException(ex);
        } finally {
            closeSession(session);
        }
    }

    private void deleteConfigParam(Session session, String name) {

        try {
            session.beginTransaction();

            int rc = session.createSQLQuery("delete from ConfigurationParameters where name=:name")
                    .setParameter("name", name, StringType.INSTANCE)
                    .executeUpdate();
            // A name that does not exist deletes zero rows, so it fails and rolls back instead of
            // passing silently.
            if (rc != 1) {
                throw new RuntimeException("Failed to delete config param");
            }

            session.getTransaction().commit();
        } catch (Exception ex) {
            SafeMethods.rollback(session.getTransaction());
            throw new RuntimeException(ex);
        } finally {
            closeSession(session);
        }
    }

    private void getConfigParam(Session session, String name) {

        try {
            // Runs without a transaction; if several rows share the name, only the first returned
            // value is reported.
            List<String> res = session.createSQLQuery("select value from ConfigurationParameters where name=:name")
                    .setParameter("name", name, StringType.INSTANCE)
                    .list();
            if(res == null || res.isEmpty()) {
                output = "Parameter '"+ name +"' does not exist\n";
            }
            else {
                output = "Value for parameter '"+ name+"' is '"+ res.get(0) +"'\n";
            }
            
        } catch(Exception ex) {
            //Lookup errors are passed on to the caller
            throw new RuntimeException(ex);
        } finally {
            closeSession(session);
        }
    }
    
    @Override
    protected String getOutput() {
        return output;
    }

}
