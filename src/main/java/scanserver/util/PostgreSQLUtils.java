/*
 * Queries PostgreSQL system catalogs and session functions over a connection supplied by the
 * caller. It reports the current database, schema and user, lists databases, and tests what the
 * connected role may create or use. Every query method prepares one statement, reads its result
 * and closes the statement in a finally block. The connection stays open for the caller to reuse.
 * The permission checks turn any SQLException into false, so a failed query reads the same as a
 * denied right, while the name lookups let SQLException propagate.
 */
package scanserver.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import daltetec.util.DbUtils;
import daltetec.util.SafeMethods;

public class PostgreSQLUtils {
    /**
     * @return true, if the current user can create databases
     * */
    public static boolean checkUserCanCreateDB(Connection con) throws SQLException {
        PreparedStatement ps = null;
        try {
            // pg_roles has one row per role; matching rolname to current_user picks the role whose
            // privileges apply now, which after SET ROLE can differ from the role that logged in.
            ps = con.prepareStatement("select rolcreatedb from pg_roles where rolname = current_user");
            return DbUtils.getSingleBooleanResult(ps);
        }
        catch(SQLException ex){
            // A query failure, such as lacking read access to the catalog, is reported as no
            // permission rather than thrown.
            return false;
        }
        finally {
            SafeMethods.close(ps);
        }
    }

    /**
     * @return true, if the current user can create other roles
     * */
    public static boolean checkUserCanCreateRole(Connection con) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement("select rolcreaterole from pg_roles where rolname = current_user");
            return DbUtils.getSingleBooleanResult(ps);
        }
        catch(SQLException ex){
            return false;
        }
        finally {
            SafeMethods.close(ps);
        }
    }

    /**
     * Check user's permission to create a schema on the database
     * */
    public static boolean checkUserCanCreateSchema(Connection con, String databaseName) throws SQLException {
        PreparedStatement ps = null;
        try {
            // The one-argument form of has_database_privilege tests the current user; CREATE on a
            // database is the right to make new schemas in it.
            ps = con.prepareStatement("select has_database_privilege(?, 'CREATE')");
            ps.setString(1, databaseName);
            return DbUtils.getSingleBooleanResult(ps);
        }
        catch(SQLException ex){
            return false;
        }
        finally {
            SafeMethods.close(ps);
        }
    }

    /**
     * Check user's permission to alter a schema on the database
     * */
    public static boolean checkUserCanAlterSchema(Connection con, String schemaName) throws SQLException {
        PreparedStatement ps = null;
        try {
            // CREATE on a schema lets the user add objects to it, which is taken here as the right
            // to alter it.
            ps = con.prepareStatement("select has_schema_privilege(?, 'CREATE')");
            // Unquoted identifiers fold to lower case in PostgreSQL, so a name like ItSch is
            // looked up as itsch and only lower-case schema names can match. A null schemaName
            // throws NullPointerException here, which the SQLException handler does not catch.
            ps.setString(1, schemaName.toLowerCase());
            return DbUtils.getSingleBooleanResult(ps);
        }
        catch(SQLException ex){
            return false;
        }
        finally {
            SafeMethods.close(ps);
        }

    }

    /**
     * Check user's permission to use a schema on the database
     * */
    public static boolean checkUserCanUseSchema(Connection con, String schemaName) throws SQLException {
        PreparedStatement ps = null;
        try {
            // USAGE is the right to look up objects inside the schema.
            ps = con.prepareStatement("select has_schema_privilege(?, 'USAGE')");
            ps.setString(1, schemaName.toLowerCase());
            return DbUtils.getSingleBooleanResult(ps);
        }
        catch(SQLException ex){
            return false;
        }
        finally {
            SafeMethods.close(ps);
        }
    }

    /**
     * @return The current database
     * */
    public static String getCurrentDatabase(Connection con) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement("select current_database()");
            return DbUtils.getSingleStringResult(ps);
        }
        finally {
            SafeMethods.close(ps);
        }
    }

    /**
     * @return The current user's default schema
     * */
    public static  String getCurrentSchema(Connection con) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement("select current_schema()");
            return DbUtils.getSingleStringResult(ps);
        }
        finally {
            SafeMethods.close(ps);
        }
    }

    /**
     * @return The list of databases.
     * */
    public static List<String> getDatabases(Connection con) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<String> databases = new ArrayList<>();
        try {
            // datistemplate = false leaves out template databases such as template0 and template1;
            // the list is empty if nothing else matches.
            ps = con.prepareStatement("select datname from pg_database where datistemplate = false");
            rs = ps.executeQuery();
            // Rows come back in whatever order the server gives, since the query has no ORDER BY.
            while(rs.next()){
                databases.add(rs.getString(1));
            }
            return databases;
        }
        finally {
            SafeMethods.close(rs);
            SafeMethods.close(ps);
        }
    }

    public static String getCurrentUser(Connection con) throws SQLException  {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // session_user is the role that opened the connection, and it is the one returned even
            // when SET ROLE has changed current_user.
            ps = con.prepareStatement("select session_user, current_user");
            rs = ps.executeQuery();
            // With no row the method throws instead of returning null.
            if(rs.next()) {
                String sessionUser = rs.getString(1);
                rs.getString(2);
                return sessionUser;
            } else throw new SQLException("No result");
        }
        finally {
            SafeMethods.close(rs);
            SafeMethods.close(ps);
        }
    }

    /**
     * Manual check that connects with fixed settings and prints each lookup and permission result;
     * the connection is closed in finally even if a check throws.
     */
    public static void main(String[] args) throws Exception {
        DriverManager.setLogStream(System.out);
        String url = "jdbc:postgresql://localhost/postgres";
        String user = "postgres";
        String password = "<password>";
        url = "jdbc:postgresql://localhost/ScanDb1";
        user = "ScanUser1";
        password = "<password>";
        String database = "ScanDb1";
        String schema = "itsch";
        Connection con = DriverManager.getConnection(url, user, password);
        try {
            System.out.println("Current Database="+getCurrentDatabase(con));

            System.out.println("Current Schema="+getCurrentSchema(con));

            boolean dbCreate = checkUserCanCreateDB(con);
            System.out.println("Create DB="+dbCreate);

            boolean roleCreate = checkUserCanCreateRole(con);
            System.out.println("Create Role="+roleCreate);

            boolean schemaCreate = checkUserCanCreateSchema(con, database);
            System.out.println("Create schema="+schemaCreate);

            boolean schemaAlter = checkUserCanAlterSchema(con, schema);
            System.out.println("Alter schema="+schemaAlter);

            List<String> databases = getDatabases(con);
            System.out.println("Databases=" + databases);
        }
        finally{
            con.close();
        }
    }
}
