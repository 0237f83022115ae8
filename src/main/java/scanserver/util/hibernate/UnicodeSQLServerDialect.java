/*
 * Extends the SQL Server dialect so that generated DDL uses Unicode column types. Character and
 * long-text JDBC types map to nchar or nvarchar, and binary types map to varbinary. NVARCHAR and
 * NCHAR results read back as Hibernate string and character types. The constructor also registers
 * an HQL function, bitwise_and, which renders as the SQL & operator.
 */
package scanserver.util.hibernate;

import java.sql.Types;
import java.util.List;

import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.dialect.function.StandardSQLFunction;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.type.IntegerType;
import org.hibernate.type.Type;

public class UnicodeSQLServerDialect extends SQLServerDialect {

    public UnicodeSQLServerDialect() {
        super();
        this.registerColumnType(Types.CHAR, "nchar(1)");
        // Hibernate picks the smallest registered capacity that fits the column length and
        // substitutes the length for $l, so a length of 255 gives nvarchar(255) while 5000 falls
        // through to nvarchar(max).
        this.registerColumnType(Types.VARCHAR, 4000, "nvarchar($l)");
        this.registerColumnType(Types.VARCHAR, 1073741820L, "nvarchar(max)");
        this.registerColumnType(Types.CLOB, "nvarchar(max)");
        this.registerColumnType(Types.VARBINARY, 4000, "varbinary($l)");
        this.registerColumnType(Types.VARBINARY, "varbinary(max)");
        this.registerColumnType(Types.BLOB, "varbinary(max)");
        this.registerColumnType(Types.NCHAR, "nchar(1)");
        this.registerColumnType(Types.NVARCHAR, 4000, "nvarchar($l)");
        this.registerColumnType(Types.NVARCHAR, 1073741820L, "nvarchar(max)");
        this.registerHibernateType(Types.NVARCHAR, org.hibernate.type.StringType.INSTANCE.getName());
        this.registerHibernateType(Types.NCHAR, org.hibernate.type.CharacterType.INSTANCE.getName());
        this.registerColumnType(Types.BIGINT, "bigint");
        this.registerColumnType(Types.BIT, "bit");
        this.registerColumnType(Types.NCLOB, "nvarchar(max)");
        this.registerColumnType(Types.CLOB, "nvarchar(max)");
        this.registerColumnType(Types.LONGVARBINARY, "varbinary(max)");
        this.registerColumnType(Types.LONGNVARCHAR, "nvarchar(max)");
        this.registerColumnType(Types.LONGVARCHAR, "nvarchar(max)");
        // Type code 5001, with a length up to 4000, gets nvarchar with the fixed collation
        // Latin1_General_CI_AS instead of the database default.
        this.registerColumnType(5001, 4000, "nvarchar($l) COLLATE Latin1_General_CI_AS");
        this.registerFunction("bitwise_and", new SQLServerBitwiseAndFunction("bitwise_and", IntegerType.INSTANCE));
    }

    public static class SQLServerBitwiseAndFunction extends StandardSQLFunction {
        public SQLServerBitwiseAndFunction(String name, Type type) {
            super(name, type);
        }

        @Override
        public String render(Type firstArgumentType, List args, SessionFactoryImplementor factory) {
            // Rendering fails for any argument count other than two. The arguments are
            // already-rendered SQL fragments joined as written, so a.flags and 4 become "a.flags &
            // 4".
            if (args.size() != 2) {
                throw new IllegalArgumentException("bitwise and function needs two arguments");
            }

            return String.format("%s & %s", args.get(0), args.get(1));
        }
    }
}
