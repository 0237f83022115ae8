package daltetec.scripting;

/**
 * A value returned by a script function.
 */
public class ScriptObject {

	private final Object value;

	ScriptObject(Object value) {
		this.value = value;
	}

	/**
	 * @throws ScriptingException when the value is not a number
	 */
	public int asInt() throws ScriptingException {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof String) {
			try {
				return Integer.parseInt(((String) value).trim());
			} catch (NumberFormatException ex) {
				// reported below
			}
		}
		throw new ScriptingException("Script value is not a number: " + value);
	}
}
