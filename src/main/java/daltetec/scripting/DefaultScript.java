package daltetec.scripting;

/**
 * Scripts shipped with the product, read from resources next to this class.
 */
public enum DefaultScript {
	/** the initial global script */
	Global
}
