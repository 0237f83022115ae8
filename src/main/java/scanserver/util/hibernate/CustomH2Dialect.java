/*
 * Extends the H2 dialect with nvarchar mappings and the same bitwise_and function that the Oracle
 * dialect provides.
 */
package scanserver.util.hibernate;

import java.sql.Types;

import org.hibernate.dialect.H2Dialect;
import org.hibernate.type.CharacterType;
import org.hibernate.type.IntegerType;
import org.hibernate.type.StringType;

public class CustomH2Dialect extends H2Dialect {

    public CustomH2Dialect() {
        // Hibernate uses the smallest registered capacity that fits, so length 255 becomes
        // nvarchar(255) and length 5000 becomes nvarchar(max).
        registerColumnType(Types.NVARCHAR, 4000L, "nvarchar($l)");
        registerColumnType(Types.NVARCHAR, 1073741820L, "nvarchar(max)");
        registerHibernateType(Types.NVARCHAR, StringType.INSTANCE.getName());
        registerHibernateType(Types.NCHAR, CharacterType.INSTANCE.getName());
        // Reusing the Oracle function makes bitwise_and(a, b) render as bitand(a, b) here too.
        registerFunction("bitwise_and", new CustomOracleDialect.OracleBitwiseAndFunction("bitwise_and", IntegerType.INSTANCE));
    }

}
