/*
 * Maps Java strings to a column whose JDBC type is held in one static field shared by every
 * instance, CLOB unless initializeSqlType received "postgresql". Because sqlTypes() reads that
 * field, the database type must be set before Hibernate asks for column types. Values are read and
 * written with getString and setString; only the null marker uses the chosen type. Strings are
 * immutable, so copies, cache forms and merges return the value itself.
 */
package scanserver.util.hibernate;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * A string of any length: text on PostgreSQL, a CLOB type (nvarchar(max), nclob) elsewhere. The
 * column type is chosen for the database type by {@link #initializeSqlType(String)}.
 */
public class UnlimitedStringType implements UserType {

    private static int sqlType = Types.CLOB;

    public static void initializeSqlType(String dbTypeStr) {
        // Exact lowercase match: "PostgreSQL" or null falls to the CLOB branch.
        if ("postgresql".equals(dbTypeStr)) {
            setSqlTypeForPostgreSQL();
        } else {
            sqlType = Types.CLOB;
        }
    }

    public static void setSqlTypeForPostgreSQL() {
        sqlType = Types.LONGVARCHAR;
    }

    @Override
    public int[] sqlTypes() {
        // A fresh array per call, so callers cannot alter the stored type through it.
        return new int[] {sqlType};
    }

    @Override
    public Class returnedClass() {
        return String.class;
    }

    @Override
    public boolean equals(Object x, Object y) {
        return Objects.equals(x, y);
    }

    @Override
    public int hashCode(Object x) {
        return Objects.hashCode(x);
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner)
            throws SQLException {
        return rs.getString(names[0]);
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
            throws SQLException {
        if (value == null) {
            // setNull needs a type code, so it gets the same one the column was declared with.
            st.setNull(index, sqlType);
        } else {
            st.setString(index, (String) value);
        }
    }

    @Override
    public Object deepCopy(Object value) {
        return value;
    }

    @Override
    public boolean isMutable() {
        return false;
    }

    @Override
    public Serializable disassemble(Object value) {
        return (Serializable) value;
    }

    @Override
    public Object assemble(Serializable cached, Object owner) {
        return cached;
    }

    @Override
    public Object replace(Object original, Object target, Object owner) {
        return original;
    }
}
