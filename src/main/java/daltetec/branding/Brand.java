package daltetec.branding;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The product's branding texts, read once from the class-path resource
 * daltetec/branding/brand.properties.
 */
public class Brand {

	public static final String PRODUCT_NAME = "product.name";

	private static Brand instance;

	private final Properties strings = new Properties();

	private Brand() {
		try (InputStream in = Brand.class.getResourceAsStream("brand.properties")) {
			if (in == null) {
				throw new IllegalStateException("Missing resource daltetec/branding/brand.properties");
			}
			strings.load(in);
		} catch (IOException ex) {
			throw new IllegalStateException("Cannot read daltetec/branding/brand.properties", ex);
		}
	}

	public static synchronized Brand getInstance() {
		if (instance == null) {
			instance = new Brand();
		}
		return instance;
	}

	/** The text for the key, or null when the branding has none. */
	public String getString(String key) {
		return strings.getProperty(key);
	}
}
