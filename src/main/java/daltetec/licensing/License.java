package daltetec.licensing;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A license as issued to an installation: its attributes, stored as strings by attribute id.
 */
public class License implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, String> attributes = new HashMap<>();

	/**
	 * @return the parsed value, or null when the license does not have the attribute
	 */
	public Object getAttribute(LicenseAttribute attribute) {
		return getAttribute(attribute, null);
	}

	@SuppressWarnings("unchecked")
	public Object getAttribute(LicenseAttribute attribute, Object defaultValue) {
		String value = attributes.get(attribute.getId());
		return value == null ? defaultValue : attribute.parseAttribute(value);
	}
}
