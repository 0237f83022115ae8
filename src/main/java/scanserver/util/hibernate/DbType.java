/*
 * Maps each supported database kind to a lowercase configuration key, a display name and, for some
 * kinds, a Hibernate dialect class name. Keys are parsed back with exact matching; JDBC URLs are
 * recognised only for SQL Server, Oracle thin and PostgreSQL. Unknown input throws
 * RuntimeException.
 */
package scanserver.util.hibernate;

public enum DbType {

    SqlServer("sqlserver"),
    Oracle("oracle"),
    H2("h2"),
    Derby("derby"),
    H2Server("h2server"),
    PostgreSQL("postgresql"),
    MySQL("mysql");

    /**
     * Lowercase key matched by parseString.
     */
    private String value;

    private DbType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        if (this == SqlServer) {
            return "SQL Server";
        } else if (this == Oracle) {
            return "Oracle";
        } else if (this == PostgreSQL) {
            return "PostgreSQL";
        } else if (this == H2) {
            return "H2";
        } else if (this == H2Server) {
            return "H2 Server";
        } else if (this == Derby) {
            return "Derby";
        } else if (this == MySQL) {
            return "MySQL";
        } else {
            throw new RuntimeException("Unsupported DB type: " + this);
        }
    }

    /**
     * Case-sensitive: "h2server" gives H2Server, but "H2" throws. A null argument also throws,
     * since equals(null) is false for every key.
     */
    public static DbType parseString(String value) {
        for (DbType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        throw new RuntimeException(String.format("Unknown DB type: [%s]", value));
    }

    public static DbType parseUrl(String url) {
        if (url == null) {
            throw new NullPointerException("null url");
        }
        // Drops the first five characters without checking that they are "jdbc:".
        // "jdbc:oracle:thin:@host" becomes "oracle:thin:@host", giving Oracle; a string shorter
        // than five characters throws StringIndexOutOfBoundsException.
        url = url.substring("jdbc:".length());
        if (url.startsWith("sqlserver")) {
            return SqlServer;
        }
        if (url.startsWith("oracle:thin")) {
            return Oracle;
        }
        if (url.startsWith("postgresql")) {
            return PostgreSQL;
        }
        // The message shows the URL with its first five characters already removed.
        throw new RuntimeException(String.format("Unsupported JDBC URL: [%s]", url));
    }

    /**
     * H2 and H2Server share one dialect; Derby and MySQL reach the default branch and throw.
     */
    public String getHibernateDialect() {
        switch (this) {
            case SqlServer:
                return "scanserver.util.hibernate.UnicodeSQLServerDialect";

            case Oracle:
                return "scanserver.util.hibernate.CustomOracleDialect";

            case PostgreSQL:
                return "scanserver.util.hibernate.PostgreSQLDialect";

            case H2:
            case H2Server:
                return "scanserver.util.hibernate.CustomH2Dialect";

            default:
                throw new RuntimeException("No Hibernate dialect for DB type " + this);

        }

    }
}
