/*
 * Builds SQL Server JDBC URLs and connections, and answers permission questions through the server
 * functions HAS_PERMS_BY_NAME, HAS_DBACCESS, DB_NAME and SCHEMA_NAME. Most checks funnel into
 * queryHasPermsByName, which runs one parameterized query and treats a result of 1 as granted.
 * getSingleIntResult maps a missing row to 0, and getInt reads SQL NULL as 0, so an absent or NULL
 * answer counts as denied. Several checks fill a null or empty database or schema name from the
 * connection's current database or default schema.
 */
package scanserver.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SQLServerUtils {
  private static Logger logger = LogManager.getLogger(SQLServerUtils.class);
  static String getJdbcUrl(String host, String instance, int port, String database) {
    StringBuilder sb = new StringBuilder("jdbc:sqlserver://");
    sb.append(host);
    if(!instance.equals("")) {
      sb.append("\\").append(instance);
    }
    if(port !=0) {
      sb.append(":").append(port);
    }
    if(database!=null && !database.isEmpty()) {
      sb.append(";databaseName=").append(database);
    }
    return sb.toString();
  }
  static Connection getConnection(String url, String database, Properties authProps) throws SQLException {
    Connection conn = DriverManager.getConnection(url, authProps);
    if(database!=null && !database.isEmpty()) {
      // Switches the connection to the named database after login, so later unqualified queries
      // run there.
      conn.setCatalog(database);
    }
    return conn;
  }
  static boolean checkUserHasDbAccess(Connection conn, String db) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement("SELECT HAS_DBACCESS (?)")) {
      ps.setNString(1, db);
      // HAS_DBACCESS returns 1 when the login can reach the database; 0, NULL or no row all give
      // false.
      return getSingleIntResult(ps)==1;
    }
  }

  static boolean checkUserIsSchemaAdmin(Connection conn, String db, String schema) throws SQLException {
    // Changes the connection's current database as a side effect that lasts after this call
    // returns.
    conn.setCatalog(db);
    // TODO: check if all table operations are fine?
    String q = "SELECT HAS_PERMS_BY_NAME(?, 'DATABASE', 'CREATE TABLE') &  HAS_PERMS_BY_NAME(?, 'SCHEMA', 'ALTER') AS has_permission";
    try (PreparedStatement ps = conn.prepareStatement(q)) {
      ps.setNString(1, db);
      ps.setNString(2, schema);
      // The bitwise & is 1 only when both checks return 1; a NULL from either makes the result
      // NULL, which getInt reads as 0.
      return getSingleIntResult(ps)==1;
    }
  }

  public static boolean checkUserCanCreateSchema(Connection conn, String dbName, String schema, boolean isAzure) throws SQLException {
    if(dbName==null || dbName.isEmpty()) {
      dbName = getCurrentDatabase(conn);
    }
    // On Azure only ALTER on the schema is required; elsewhere CONTROL on the whole database is
    // required.
    if(isAzure) {
      return queryHasPermsByName(conn, schema, "SCHEMA", "ALTER");
    }
    else return queryHasPermsByName(conn, dbName, "DATABASE", "CONTROL");
  }

  public static boolean checkUserCanAlterSchema(Connection conn, String dbName, String schema) throws SQLException {
    if(dbName==null || dbName.isEmpty()) {
      dbName = getCurrentDatabase(conn);
    }
    if(schema==null || schema.isEmpty()) {
      schema = getDefaultSchema(conn);
    }
    // Either all four specific rights or CONTROL on the database suffice; && and || short-circuit,
    // so later permission queries are skipped once the outcome is known.
    return (queryHasPermsByName(conn, dbName, "DATABASE", "CREATE TABLE")
        && queryHasPermsByName(conn, dbName, "DATABASE", "CREATE PROCEDURE")
        && queryHasPermsByName(conn, schema, "SCHEMA", "ALTER")
        && queryHasPermsByName(conn, schema, "SCHEMA", "EXECUTE")
    )
        || queryHasPermsByName(conn, dbName, "DATABASE", "CONTROL");
  }

  public static boolean checkUserHasSchemaAccess(Connection conn, String schema) throws SQLException {
    if(schema==null || schema.isEmpty()) {
      schema = getDefaultSchema(conn);
    }
    String[] schemaPerms = new String[] {"SELECT", "INSERT", "UPDATE", "DELETE"};
    for(String perm : schemaPerms) {
      // Stops at the first missing right, so at most four queries run.
      if(!queryHasPermsByName(conn, schema, "SCHEMA", perm)) {
        return false;
      }
    }
    return true;
  }

  static boolean checkUserIsSaLike(Connection conn) throws SQLException {
    boolean canCreateDBs = checkUserHasDbCreate(conn);
    boolean canAlterLogins = checkUserHasLoginControl(conn);
    // Both checks always run, because each result is stored before the && is evaluated.
    return canCreateDBs && canAlterLogins;
  }
  public static boolean checkUserHasLoginControl(Connection conn) throws SQLException {
    // A null securable and class make HAS_PERMS_BY_NAME test a server-level permission.
    return queryHasPermsByName(conn, null, null, "ALTER ANY LOGIN");
  }
  @Deprecated
  static boolean checkUserHasUserControl(Connection conn, String db) throws SQLException {
    if(db==null || db.isEmpty()) {
      db = getCurrentDatabase(conn);
    }
    return queryHasPermsByName(conn, db, "DATABASE", "ALTER ANY USER");
  }
  public static boolean checkUserHasDbCreate(Connection conn) throws SQLException {
    return queryHasPermsByName(conn, null, null, "CREATE ANY DATABASE");
  }


  /**
   * Each call prepares and closes its own statement, so every permission checked costs one query.
   */
  public static boolean queryHasPermsByName(Connection conn, String securable, String securable_class, String permission) throws SQLException {
    PreparedStatement ps = null;
    try {
      ps = conn.prepareStatement("SELECT HAS_PERMS_BY_NAME(?, ?, ?)");
      ps.setNString(1, securable);
      ps.setNString(2, securable_class);
      ps.setNString(3, permission);
      boolean ret= getSingleIntResult(ps) == 1;
      logger.trace("HAS_PERMS_BY_NAME({}, {}, {}) = {}", securable, securable_class, permission, ret);
      return ret;
    }
    finally {
      if(ps!=null) {
        ps.close();
      }
    }
  }

  public static String getCurrentLoginName(Connection conn) throws SQLException {
    ResultSet rs = null;
    Statement statement = null;
    try {
      statement = conn.createStatement();
      String selectSql = "SELECT TOP 1 SUSER_NAME() as login_name";
      rs = statement.executeQuery(selectSql);
      String login = "";
      // TOP 1 limits the result to one row; if no row comes back, the empty string is returned.
      while (rs.next()) {
        login = rs.getString(1);
      }
      return login;
    }
    finally {
      if(rs!=null) {
        rs.close();
      }
      if(statement!=null) {
        statement.close();
      }
    }
  }


  public static String getDefaultSchema(Connection conn) throws SQLException {
    return getSingleStringResult(conn, "SELECT SCHEMA_NAME()");
  }

  public static String getCurrentDatabase(Connection conn) throws SQLException {
    return SQLServerUtils.getSingleStringResult(conn, "SELECT DB_NAME()");
  }

  private static int getSingleIntResult(PreparedStatement ps) throws SQLException {
    ResultSet rs = null;
    try {
      rs = ps.executeQuery();
      if (!rs.next()) return 0; //TODO: anomaly
      return rs.getInt(1);
    }
    finally {
      if(rs!=null) {
        rs.close();
      }
    }
  }
  /**
   * The query text runs as given, without parameters, and the shown callers pass only fixed SQL; a
   * missing row yields null.
   */
  private static String getSingleStringResult(Connection conn, String safeQuery) throws SQLException {
    Statement st = conn.createStatement();
    ResultSet rs = null;
    try {
      rs = st.executeQuery(safeQuery);
      if (!rs.next()) return null; //TODO: anomaly
      return rs.getString(1);
    }
    finally {
      if(rs!=null) {
        rs.close();
      }
      st.close();
    }
  }

}
