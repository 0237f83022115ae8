/*
 * Enumerates the ways the application can authenticate to its database, each with a lowercase
 * value and display text, and which ways each database type offers.
 */
package scanserver.util;

import scanserver.util.hibernate.DbType;

public enum DbAuthenticationType
{
    Native("native", "Database Native"),
    Kerberos("kerberos", "Kerberos"),
    OS("os", "OS Authentication");
    
    private String value;
    private String descr;
    
    DbAuthenticationType(String value, String desc)
    {
        this.value = value;
        this.descr = desc;
    }
    
    public String getValue()
    {
        return value;
    }
    
    public String getDescription()
    {
        return descr;
    }
    
    /**
     * PostgreSQL offers only Native; every other type offers Native and Kerberos, so OS is never
     * listed.
     */
    public static DbAuthenticationType[] getSupportedValues(DbType dbType)
    {
        if (dbType == DbType.PostgreSQL)
            return new DbAuthenticationType[] { DbAuthenticationType.Native };
        return new DbAuthenticationType[] { DbAuthenticationType.Native, DbAuthenticationType.Kerberos };
    }
    
    /**
     * Matches constant names case-insensitively, not values, so "KERBEROS" gives Kerberos; null or
     * unknown text throws.
     */
    public static DbAuthenticationType parseString(String str)
    {
        for (DbAuthenticationType type : DbAuthenticationType.values()) {
            if (type.name().equalsIgnoreCase(str))
                return type;
        }

        throw new RuntimeException(String.format("Unknown Authentication type: [%s]", str));
    }
}
