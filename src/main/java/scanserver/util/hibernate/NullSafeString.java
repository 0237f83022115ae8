package scanserver.util.hibernate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.type.AbstractSingleColumnStandardBasicType;
import org.hibernate.type.descriptor.WrapperOptions;
import org.hibernate.type.descriptor.java.StringTypeDescriptor;
import org.hibernate.type.descriptor.sql.VarcharTypeDescriptor;

import daltetec.filter.Condition;

/**
 * Defines null-safe strings. For Oracle DB, when a field of this type is saved empty,
 * NULL will not be generated, but EMPTY_MARK will. The behavior is selected by
 * {@link #initializeEmptyStringTreatement(String)}.
 *
 */
public class NullSafeString
    extends AbstractSingleColumnStandardBasicType<String> {

  /**
   * <code>Logger</code> instance.
   */
  private static final Logger LOG = LogManager.getLogger(NullSafeString.class);
  /**
   * Empty mark when it has been set the way to treat NullSafeString
   */
  public static final String EMPTY_MARK = "___EMPTY___";
  /**
   * true when empty strings (i.e. "") are stored as EMPTY_MARK
   */
  private static boolean treatOracleStrings = false;
  public static final NullSafeString INSTANCE = new NullSafeString();

  public NullSafeString() {
    super(VarcharTypeDescriptor.INSTANCE, NullSafeStringTypeDescriptor.INSTANCE);
  }

  /**
   * Enables empty string treatment for the given database type --only Oracle is
   * supported--, disables it otherwise
   */
  public static void initializeEmptyStringTreatement(String dbTypeStr) {
    if ("oracle".equals(dbTypeStr)) {
      // Oracle stores '' as NULL, so empty strings are written as EMPTY_MARK. The flag is static,
      // shared by every instance in this class loader. Condition.EMPTY_STRING is set alongside so
      // that filters compare against the stored value.
      treatOracleStrings = true;
      Condition.EMPTY_STRING = EMPTY_MARK;
    } else {
      treatOracleStrings = false;
      Condition.EMPTY_STRING = "";
    }
  }

  public String getName() {
    return "nullsafestring";
  }

  /**
   * Translate the string readed from Oracle. Replaces occurrences of EMPTY_MARK
   * with an empty string when applies
   *
   * @param value
   * @return the translated string
   */
  public static String readDbString(String value) {
    // Only an exact EMPTY_MARK becomes ""; null passes through unchanged.
    return ((treatOracleStrings
             && value != null)
            && value.equals(EMPTY_MARK)) ? "" : value;
  }

  /**
   * Converts '' or EMPTY_MARK to NULL
   *
   * @param value
   * @return the value, or null when empty
   */
  public static String emptyToNull(String value) {
    // do not translate nulls
    if (value == null) {
      return null;
    }

    // With treatment off, EMPTY_MARK is an ordinary value and is returned as is.
    if (treatOracleStrings && value.equals(EMPTY_MARK)) {
      return null;
    } else if (value.isEmpty()) {
      return null;
    }
    return value;
  }

  /**
   * Translate the string to be written to Oracle. Replaces occurrences of an empty
   * string with EMPTY_MARK when applies.
   *
   * @param value
   * @return the translated string
   */
  public static String writeDbString(String value) {
    // Only "" is replaced; null stays null and is still stored as NULL.
    return ((treatOracleStrings
             && value != null)
            && value.equals("")) ? EMPTY_MARK : value;
  }

  private static class NullSafeStringTypeDescriptor extends StringTypeDescriptor {

    public static final NullSafeStringTypeDescriptor INSTANCE = new NullSafeStringTypeDescriptor();

    public NullSafeStringTypeDescriptor() {
    }

    @Override
    public <X> X unwrap(String value, Class<X> type, WrapperOptions options) {
      // Value going to JDBC: "" is replaced before binding.
      if (treatOracleStrings
           && value != null) {
        // translate empty strings as EMPTY_MARK
        if (value.equals("")) {
          value = EMPTY_MARK;
        }
      }
      return super.unwrap(value, type, options);
    }

    @Override
    public <X> String wrap(X value, WrapperOptions options) {
      // Value read from JDBC: only a value equal to EMPTY_MARK is turned back into "".
      if (treatOracleStrings
           && value != null) {
        // translate EMPTY_MARK as empty strings
        if (value.equals(EMPTY_MARK)) {
          return "";
        }
      }
      return super.wrap(value, options);
    }
  }
}
