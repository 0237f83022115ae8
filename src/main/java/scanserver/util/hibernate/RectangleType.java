/*
 * Maps a rectangle onto four DOUBLE columns in the order x, y, width, height, so Hibernate can
 * store it as one property. nullSafeGet reads the columns back in that order, and nullSafeSet
 * binds them at consecutive parameter positions starting at the given index. Values are treated as
 * immutable, so copying, caching and merging all return the same instance.
 */
package scanserver.util.hibernate;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

public class RectangleType implements UserType {

    @Override
    public int[] sqlTypes() {
        // The order of these four entries must match the names[0..3] reads in nullSafeGet and the
        // index..index+3 binds in nullSafeSet.
        return new int[] {Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE};
    }

    @Override
    public Class returnedClass() {
        return Rectangle.class;
    }

    @Override
    public boolean equals(Object x, Object y) throws HibernateException {
        if (x==y) return true;
        if (x==null || y==null) return false;
        return x.equals(y);
    }

    @Override
    public int hashCode(Object x) throws HibernateException {
        return x.hashCode();
    }

    @Override
    public Object nullSafeGet(ResultSet resultSet, String[] names, SharedSessionContractImplementor session, Object owner) throws HibernateException, SQLException {
        // wasNull is checked after each read because getDouble returns 0 for SQL NULL, so a NULL
        // in any of the four columns yields null rather than a rectangle with a zero coordinate.
        double x = resultSet.getDouble(names[0]);
        if (resultSet.wasNull()) {
            return null;
        }
        double y = resultSet.getDouble(names[1]);
        if (resultSet.wasNull()) {
            return null;
        }
        double w = resultSet.getDouble(names[2]);
        if (resultSet.wasNull()) {
            return null;
        }
        double h = resultSet.getDouble(names[3]);
        if (resultSet.wasNull()) {
            return null;
        }
        return new Rectangle2D.Double(x, y, w, h);
    }

    @Override
    public void nullSafeSet(PreparedStatement ps, Object value, int index, SharedSessionContractImplementor session) throws HibernateException, SQLException {
        // Writing NULL into all four columns makes nullSafeGet read the value back as null.
        if (value == null) {
            ps.setNull(index, Types.DOUBLE);
            ps.setNull(index+1, Types.DOUBLE);
            ps.setNull(index+2, Types.DOUBLE);
            ps.setNull(index+3, Types.DOUBLE);
        } else {
            // Rectangle's int fields are widened to double, so Rectangle(10, 20, 30, 40) binds
            // 10.0, 20.0, 30.0 and 40.0 at index through index+3. Any other value is cast to
            // Rectangle2D and throws ClassCastException if it is not one.
            if (value instanceof Rectangle) {
                Rectangle r = (Rectangle)value;
                ps.setDouble(index, r.x);
                ps.setDouble(index+1, r.y);
                ps.setDouble(index+2, r.width);
                ps.setDouble(index+3, r.height);
            } else {
                Rectangle2D r = (Rectangle2D)value;
                ps.setDouble(index, r.getX());
                ps.setDouble(index+1, r.getY());
                ps.setDouble(index+2, r.getWidth());
                ps.setDouble(index+3, r.getHeight());
            }
        }
    }

    @Override
    public Object deepCopy(Object value) throws HibernateException {
        return value;
    }

    @Override
    public boolean isMutable() {
        return false;
    }

    @Override
    public Serializable disassemble(Object value) throws HibernateException {
        return (Serializable)value;
    }

    @Override
    public Object assemble(Serializable cached, Object owner) throws HibernateException {
        return cached;
    }

    @Override
    public Object replace(Object original, Object target, Object owner) throws HibernateException {
        return original;
    }
}
