/*
 * Persists an arbitrary object as XML text produced by the XStream from ObjUtils, using the parent
 * type's column handling for the string. Reads parse the text back with the same XStream, and
 * equality, hashing, copies and cache forms all go through that XML, with null kept as null in
 * both directions.
 */
package scanserver.util.hibernate;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import org.hibernate.engine.spi.SharedSessionContractImplementor;

import scanclient.util.ObjUtils;

/**
 * Stores any object as its XML form (XStream, ObjUtils) in the unlimited text column of
 * {@link UnlimitedStringType}.
 */
public class ObjectXmlType extends UnlimitedStringType {

    @Override
    public Class returnedClass() {
        return Object.class;
    }

    @Override
    public boolean equals(Object x, Object y) {
        // Content comparison: two distinct objects that serialize to identical XML are equal, and
        // null equals only null.
        return Objects.equals(toXml(x), toXml(y));
    }

    @Override
    public int hashCode(Object x) {
        return Objects.hashCode(toXml(x));
    }

    private static String toXml(Object value) {
        return value == null ? null : ObjUtils.getXStream().toXML(value);
    }

    private static Object fromXml(String xml) {
        return xml == null ? null : ObjUtils.getXStream().fromXML(xml);
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner)
            throws SQLException {
        return fromXml((String) super.nullSafeGet(rs, names, session, owner));
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
            throws SQLException {
        super.nullSafeSet(st, toXml(value), index, session);
    }

    /**
     * A copy through XML, so changes to the entity's object are seen as dirty.
     */
    @Override
    public Object deepCopy(Object value) {
        return fromXml(toXml(value));
    }

    @Override
    public boolean isMutable() {
        // True makes Hibernate keep a deepCopy snapshot and compare it at flush, which detects
        // in-place changes to the object.
        return true;
    }

    @Override
    public Serializable disassemble(Object value) {
        return toXml(value);
    }

    @Override
    public Object assemble(Serializable cached, Object owner) {
        return fromXml((String) cached);
    }

    @Override
    public Object replace(Object original, Object target, Object owner) {
        return deepCopy(original);
    }
}
