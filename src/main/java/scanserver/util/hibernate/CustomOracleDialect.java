/*
 * Adapts the Oracle 10g dialect so that character columns use national types (nvarchar2, nclob),
 * long binary and text go to blob and nclob, and string results of native queries are typed as
 * NullSafeString. It also adds a case-insensitive nvarchar2 column type, a bitwise_and function
 * rendered as Oracle bitand, and a sequence generator that names sequences after tables.
 */
package scanserver.util.hibernate;

import java.sql.Types;
import java.util.List;

import org.hibernate.dialect.Oracle10gDialect;
import org.hibernate.dialect.function.StandardSQLFunction;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.type.IntegerType;
import org.hibernate.type.Type;

@SuppressWarnings("deprecation")
public class CustomOracleDialect extends Oracle10gDialect {

    public CustomOracleDialect() {

        //Custom type code 5001: case-insensitive NVARCHAR2
        registerColumnType(5001, 2000, "nvarchar2($l) COLLATE binary_ci");
        
        //Support for bitwise and-ing
        registerFunction("bitwise_and", new OracleBitwiseAndFunction("bitwise_and", IntegerType.INSTANCE));
    }

    //Override for use of NVARCHAR2 instead of VARCHAR2
    @Override
    protected void registerCharacterTypeMappings() {
        // The base mappings are registered first, so the calls below replace them for the same
        // type codes.
        super.registerCharacterTypeMappings();
        
        registerColumnType(Types.CHAR, "char(1 char)");
        registerColumnType(Types.NCHAR, "nchar(1)");
        // Lengths up to 2000 map to nvarchar2(n); anything longer, or with no length, falls back
        // to nclob.
        registerColumnType(Types.VARCHAR, 2000, "nvarchar2($l)");
        registerColumnType(Types.VARCHAR, "nclob");
        registerColumnType(Types.NVARCHAR, 2000, "nvarchar2($l)");
        registerColumnType(Types.NVARCHAR, "nclob");
    }
    
    @Override
    protected void registerLargeObjectTypeMappings() {
        super.registerLargeObjectTypeMappings();
        
        // Binary up to 2000 bytes uses raw(n); longer values use blob.
        registerColumnType(Types.VARBINARY, 2000, "raw($l)");
        registerColumnType(Types.VARBINARY, "blob");
        registerColumnType(Types.BLOB, "blob");
        registerColumnType(Types.NCLOB, "nclob");
        registerColumnType(Types.CLOB, "nclob");
        
        //Long character types are stored as NCLOB
        registerColumnType(Types.LONGVARCHAR, "nclob");
        registerColumnType(Types.LONGNVARCHAR, "nclob");
        registerColumnType(Types.LONGVARBINARY, "blob");
    }
    
    @Override
    protected void registerReverseHibernateTypeMappings() {
        super.registerReverseHibernateTypeMappings();
        // These reverse mappings pick the Hibernate type used for character columns of native SQL
        // results, so those values are read through NullSafeString.
        registerHibernateType(Types.CHAR, NullSafeString.class.getName());
        registerHibernateType(Types.NCHAR, NullSafeString.class.getName());
        registerHibernateType(Types.VARCHAR, NullSafeString.class.getName());
        registerHibernateType(Types.NVARCHAR, NullSafeString.class.getName());
        registerHibernateType(Types.NCLOB, NullSafeString.class.getName());
    }

    /**
     * Entities using the native id strategy get the table-named sequence generator.
     */
    public String getNativeIdentifierGeneratorStrategy() {
        return CustomOracleSequenceGenerator.class.getName();
    }

    public static class OracleBitwiseAndFunction extends StandardSQLFunction {

        public OracleBitwiseAndFunction(String name, Type type) {
            super(name, type);
        }

        @Override
        public String render(Type firstArgumentType, List args, SessionFactoryImplementor sessionFactory) {
            // Exactly two arguments are required: bitwise_and(flags, 4) renders as bitand(flags,
            // 4).
            if (args.size() != 2) {
                throw new IllegalArgumentException("bitwise and function needs two arguments");
            }
            return String.format("bitand(%s, %s)", args.get(0), args.get(1));
        }
    }

}
