package daltetec.filter;

/**
 * Filter conditions on stored values.
 */
public class Condition {

    /**
     * How the database stores an empty string; a condition on "" compares against this. Set to
     * the database's marker where it keeps '' as NULL.
     */
    public static String EMPTY_STRING = "";
}
