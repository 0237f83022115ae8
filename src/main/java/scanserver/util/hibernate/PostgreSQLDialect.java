/*
 * Extends Hibernate's PostgreSQL 10 dialect with the column types, type mapping, bitwise_and
 * function and identifier strategy used by these mappings. All registrations happen once, in the
 * constructor; the overrides below only steer id generation and identity support.
 */
package scanserver.util.hibernate;

import java.sql.Types;

import org.hibernate.dialect.PostgreSQL10Dialect;
import org.hibernate.dialect.identity.IdentityColumnSupport;
import org.hibernate.type.IntegerType;
import org.hibernate.type.StringType;

/**
 * PostgreSQL dialect.
 */
public class PostgreSQLDialect extends PostgreSQL10Dialect {

  public PostgreSQLDialect() {
    super();
    // With the capacity bound, NVARCHAR lengths up to 2000 become varchar(n); longer ones fall
    // back to the text registration on the next line.
    registerColumnType(Types.NVARCHAR, 2000L, "varchar($l)");
    registerColumnType(Types.NVARCHAR, "text");
    registerColumnType(Types.NCLOB, "text");

    // type code 5001 uses a case-insensitive collation
    registerColumnType(5001, 2000L, "varchar($l) COLLATE col_ci_as");

    // register hibernate type
    registerHibernateType(Types.NVARCHAR, StringType.INSTANCE.getName());
    // to mimic SQLServer dialect bitwise_and
    this.registerFunction("bitwise_and", new UnicodeSQLServerDialect.SQLServerBitwiseAndFunction("bitwise_and", IntegerType.INSTANCE));
  }

  @Override
  public String getNativeIdentifierGeneratorStrategy() {
    // Ids declared with the native strategy resolve to CustomOracleSequenceGenerator on this
    // dialect too.
    return CustomOracleSequenceGenerator.class.getName();
  }

  // ********************************************************************
  //                         OVERRIDDEN METHODS
  // ********************************************************************
  @Override
  public IdentityColumnSupport getIdentityColumnSupport() {
    return super.getIdentityColumnSupport();
  }
}
