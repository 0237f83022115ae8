/*
 * Holds one administrator-defined database connection: its id, name, JDBC URL, user, encrypted
 * password and pool bounds. It also maps a URL's sub-protocol to a driver class name. Equality
 * compares all seven fields, while the hash uses only id, url and username.
 */
package scanclient.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A database defined by the administrator (for database release and data source fields): its
 * JDBC URL, user, encrypted password and pool size. Two definitions are equal when all of these
 * are, so a changed definition gets a new connection pool.
 */
public class DataSourceDef implements Serializable {
    private long id;
    private String name;
    private String url;
    private String username;
    private String password;
    private int minConnections;
    private int maxConnections;

    public DataSourceDef(long id, String name, String url, String username, String password,
                         int minConnections, int maxConnections) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.username = username;
        this.password = password;
        this.minConnections = minConnections;
        this.maxConnections = maxConnections;
    }

    /**
     * The driver class for a JDBC URL, from its sub-protocol.
     */
    public static String getJdbcDriverForUrl(String url) {
        if (url.startsWith("jdbc:sqlserver:")) {
            return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        } else if (url.startsWith("jdbc:oracle:")) {
            return "oracle.jdbc.OracleDriver";
        } else if (url.startsWith("jdbc:postgresql:")) {
            return "org.postgresql.Driver";
        } else if (url.startsWith("jdbc:h2:")) {
            return "org.h2.Driver";
        } else if (url.startsWith("jdbc:derby://")) {
            return "org.apache.derby.jdbc.ClientDriver";
        } else if (url.startsWith("jdbc:derby:")) {
            return "org.apache.derby.jdbc.EmbeddedDriver";
        } else if (url.startsWith("jdbc:mysql:")) {
            return "com.mysql.cj.jdbc.Driver";
        }
        // Any other sub-protocol, e.g. "jdbc:sqlite:x", ends here; a null url fails earlier with a
        // NullPointerException at the first startsWith.
        throw new IllegalArgumentException("Unknown JDBC URL: " + url);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The password, encrypted.
     */
    public String getPassword() {
        return password;
    }

    public int getMinConnections() {
        return minConnections;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null; an instance of a subclass can still compare equal.
        if (!(o instanceof DataSourceDef)) {
            return false;
        }
        DataSourceDef d = (DataSourceDef) o;
        return id == d.id && Objects.equals(name, d.name) && Objects.equals(url, d.url)
                && Objects.equals(username, d.username) && Objects.equals(password, d.password)
                && minConnections == d.minConnections && maxConnections == d.maxConnections;
    }

    @Override
    public int hashCode() {
        // The hash covers only fields that equals also compares, so equal definitions hash alike.
        // Two definitions differing only in name, password or pool size share a hash bucket but
        // stay distinct keys.
        return Objects.hash(id, url, username);
    }
}
