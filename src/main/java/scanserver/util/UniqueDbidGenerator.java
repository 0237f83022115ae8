/*
 * Hands out increasing numbers per domain name from a counter row in the dtxn table, incrementing
 * and reading the row inside one transaction. The Connection overload wraps an existing connection
 * in Spring's single-connection data source, transaction manager and JdbcTemplate, so the core
 * method can run on it. The callback returned by getDbICounterVarCB drives that overload inside a
 * Hibernate session transaction.
 */
package scanserver.util;

import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

import scanclient.model.index.DynaFieldEvaluator;
import scanclient.util.Holder;

import daltetec.util.SafeMethods;

import scanserver.util.hibernate.HibernateUtil;

public class UniqueDbidGenerator {
    /**
     * @return The unique Db sequence for the domain name
     * */
    public static long generateDbId(DataSourceTransactionManager dsTM, JdbcTemplate jdbc, String domain) {
        TransactionTemplate txTpl = new TransactionTemplate(dsTM);
        return txTpl.execute(new TransactionCallback<Long>() {
            // the code in this method executes in a transactional context
            @Override
            public Long doInTransaction(TransactionStatus status) {
                // The update locks the row until commit, so concurrent callers for the same domain
                // wait their turn and each sees its own increment. Example: a row at 4 becomes 5,
                // and 5 is returned.
                int affected = jdbc.update("update dtxn set dtxnid=dtxnid+1 where domain=?", new Object[] { domain });
                if (affected==0) {
                    // No row exists yet, so the insert runs under a savepoint; a duplicate-key
                    // failure can then be undone without aborting the whole transaction.
                    Object sp = status.createSavepoint();
                    try {
                        jdbc.update("insert into dtxn(domain, dtxnid) values(?, 1)", new Object[] { domain });
                        status.releaseSavepoint(sp);
                    }
                    catch (DuplicateKeyException ex) {
                        // another transaction created the row first
                        status.rollbackToSavepoint(sp);
                        // The row now exists, so incrementing it gives the next value; for
                        // example, 1 becomes 2.
                        jdbc.update("update dtxn set dtxnid=dtxnid+1 where domain=?", new Object[] { domain });
                    }
                }
                // The read runs in the same transaction, so it returns the value this transaction
                // wrote.
                return jdbc.queryForObject("select dtxnid from dtxn where domain=?", Long.class, new Object[] { domain });
            }
        });
    }

    public static long generateDbId(Connection con, String domain) {
        SingleConnectionDataSource scds = new SingleConnectionDataSource(con, false);
        DataSourceTransactionManager dsTM = new DataSourceTransactionManager(scds);
        JdbcTemplate jdbc = new JdbcTemplate(scds);
        return generateDbId(dsTM, jdbc, domain);
    }

    public static DynaFieldEvaluator.ICounterVarCB getDbICounterVarCB(){
        return new DynaFieldEvaluator.ICounterVarCB() {
            // Runs each request in its own Hibernate transaction on the session's JDBC connection.
            // Any failure is rolled back and rethrown unchecked, and the session is closed in
            // every case.
            @Override
            public long getNextId(String domain) {
                // Starts at 0 and is set inside the transaction.
                final Holder<Long> ID = new Holder<>(0L);
                Session session = HibernateUtil.getSession();
                try {
                    session.beginTransaction();
                    try {
                        session.doWork(new Work() {
                            public void execute(Connection con) throws SQLException {
                                // The Holder carries the id out of the anonymous Work class,
                                // because locals captured by that class must be effectively final.
                                ID.set(UniqueDbidGenerator.generateDbId(con, domain));
                            }
                        });
                        session.getTransaction().commit();
                    }
                    catch(Exception ex) {
                        SafeMethods.rollback(session.getTransaction());
                        throw new RuntimeException(ex);
                    }
                }
                finally {
                    HibernateUtil.closeSession(session);
                }
                return  ID.get();
            }
        };
    }
}
