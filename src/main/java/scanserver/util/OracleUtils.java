/*
 * Reads the database user name for a JDBC connection by querying dual, and closes the prepared
 * statement in a finally block whether or not the query succeeds.
 */
package scanserver.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import daltetec.util.DbUtils;
import daltetec.util.SafeMethods;

public class OracleUtils {

    public static String getCurrentUserName(Connection con) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement("select user from dual");
            return DbUtils.getSingleStringResult(ps);
        } finally {
            SafeMethods.close(ps);
        }
    }
}
