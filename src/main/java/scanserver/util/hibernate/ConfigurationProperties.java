/*
 * Holds named configuration properties in a map, layered over an optional defaults set that is
 * consulted on reads but never copied in. Local entries shadow defaults; setPropertyValue creates
 * a local override that inherits the default's description. The static loaders build a set from
 * ConfigurationParameters rows, optionally limited to a name prefix, and saveOrUpdateToDb writes
 * one row by trying an update before an insert.
 */
package scanserver.util.hibernate;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.query.NativeQuery;
import org.hibernate.type.StringType;

import daltetec.util.ConfigurationProperty;

/**
 * Utility class for holding a number of ConfigurationProperty's, with getters for the property values.
 *
 */
public class ConfigurationProperties extends HashMap<String, ConfigurationProperty> {
    
    /**
     * Fallback for lookups only; map methods such as size, values and entrySet see just the local
     * entries, which is why defaultEntrySet exists.
     */
    protected ConfigurationProperties defaults = null;

    
    public ConfigurationProperties() {
        this(null);
    }
    
    /**
     * @param defaultProps default configuration properties; entries in this set can be overriden by
     *                      properties added using setProperty().
     */
    public ConfigurationProperties(ConfigurationProperties defaultProps) {
        defaults = defaultProps;
    }
    
    public ConfigurationProperty setProperty(ConfigurationProperty prop) {
        return put(prop.getName(), prop);
    }

    public ConfigurationProperty setProperty(String name, String value, String desc) {
        return setProperty(new ConfigurationProperty(name, value, desc));
    }
    
    public String setPropertyValue(String name, String value) {
        
        // Only the local map is checked here, so a value found only in defaults leads to a new
        // local override, never a change to the defaults.
        ConfigurationProperty prop = super.get(name);
        String oldValue = null;
        if(prop == null) {
            // If present in defaults, we create a new property with the original default desc
            String desc = null;
            if(defaults != null) {
                ConfigurationProperty defProp = defaults.get(name);
                if(defProp != null) {
                    // When overriding a default, the default's value is returned as the old value,
                    // so callers see what was in effect before the call.
                    oldValue = defProp.getValue();
                    desc = defProp.getDescription();
                }
            }
            prop = new ConfigurationProperty(name, value, desc);
            put(name, prop);
        }
        else {
            oldValue = prop.getValue();
            prop.setValue(value);
        }
        return oldValue;
    }
    
    public ConfigurationProperty getProperty(String name) {
        
        ConfigurationProperty prop = super.get(name);
        // Falls back to defaults only when there is no local entry under the name at all.
        return prop == null && defaults != null ? defaults.get(name) : prop;
    }
    
    public Set<Map.Entry<String, ConfigurationProperty>> defaultEntrySet() {
        
        if(defaults != null) {
            return defaults.entrySet();
        }
        return Collections.emptySet();
    }

    public String getPropertyValue(String name) {
        ConfigurationProperty prop = getProperty(name);
        return prop != null ? prop.getValue() : null;
    }

    public boolean getBoolean(String name) {
        ConfigurationProperty prop = getProperty(name);
        if (prop == null) {
            throw new IllegalArgumentException("Invalid server property: " + name);
        }
        // Any value other than "true", ignoring case, including a null value, yields false; only a
        // missing property throws.
        return Boolean.parseBoolean(prop.getValue());
    }
    
    
    public static ConfigurationProperties loadFromDb(ConfigurationProperties defaultProps, String namespace) {
        // The thread session is closed in finally even if the query fails, so the three-argument
        // overload is the one to use with a session the caller keeps open.
        Session session = HibernateUtil.openThreadSession();
        try {
            return loadFromDb(defaultProps, namespace, session);
        } finally {
            HibernateUtil.closeThreadSession();
        }
    }

    @SuppressWarnings("unchecked")
    public static ConfigurationProperties loadFromDb(ConfigurationProperties defaultProps,
            String namespace, Session session) {

        ConfigurationProperties props = new ConfigurationProperties(defaultProps);
        String sql = "select name, value, description from ConfigurationParameters";
        if(namespace != null) {
            // The namespace is a prefix match: "scan." becomes the pattern "scan.%" and matches
            // "scan.timeout". LIKE wildcards inside the namespace are also interpreted by the
            // database.
            sql += " where name like :namespace";
        }
        NativeQuery query = session.createSQLQuery(sql);
        if(namespace != null) {
            query.setParameter("namespace", namespace + "%", StringType.INSTANCE);
        }
        List<Object> rows = query.list();
        
        for(Object row : rows) {
            Object[] cols = (Object[]) row;
            String paramName = NullSafeString.readDbString((String) cols[0]);
            String paramValue = NullSafeString.readDbString((String) cols[1]);
            String paramDesc = NullSafeString.readDbString((String) cols[2]);
            
            ConfigurationProperty param = new ConfigurationProperty(paramName, paramValue, paramDesc);
            
            // Rows with the same name overwrite each other, so the last one returned wins.
            props.setProperty(param);
        }
        return props;
    }
    
    public static void saveOrUpdateToDb(String name, String value, String description, Session hbs) {
        
        value = NullSafeString.writeDbString(value);
        description = NullSafeString.writeDbString(description);
        // The description is written only on insert; an update changes the value and leaves any
        // stored description as it was.
        int rowCount = hbs.createSQLQuery("update ConfigurationParameters set value = :paramValue where name = :paramName")
            .setParameter("paramName", name, StringType.INSTANCE)
            .setParameter("paramValue", value, StringType.INSTANCE)
            .executeUpdate();
        if(rowCount == 0) {
            hbs.createSQLQuery("insert into ConfigurationParameters(name, value, description) values (:paramName, :paramValue, :paramDesc)")
                .setParameter("paramName", name, StringType.INSTANCE)
                .setParameter("paramValue", value, StringType.INSTANCE)
                .setParameter("paramDesc", description, StringType.INSTANCE)
                .executeUpdate();
        }
    }

    /**
     * Lists only local entries, not defaults, in the map's iteration order.
     */
    @Override
    public String toString() {
        
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // A comma is added after every entry except the last: three entries give "{a=1,b=2,c=3}".
        int c = 0;
        for(ConfigurationProperty param : values()) {
            sb.append(param.getName()).append("=").append(param.getValue());
            c++;
            if(c != size()) {
                sb.append(",");
            }
        }
        sb.append("}");
        return sb.toString();
    }
}
