package daltetec.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * JDBC helpers for queries that answer with one value.
 */
public class DbUtils {

    private DbUtils() {
    }

    /**
     * The first column of the first row, null when there is no row.
     */
    public static String getSingleStringResult(PreparedStatement ps) throws SQLException {
        try (ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * The first column of the first row, false when there is no row or it is NULL.
     */
    public static boolean getSingleBooleanResult(PreparedStatement ps) throws SQLException {
        try (ResultSet rs = ps.executeQuery()) {
            return rs.next() && rs.getBoolean(1);
        }
    }
}
