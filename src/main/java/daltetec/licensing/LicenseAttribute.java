package daltetec.licensing;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A typed attribute of a {@link License}. Values are kept as strings in the license and
 * converted with {@link #stringifyAttribute(Object)} and {@link #parseAttribute(String)}.
 */
public final class LicenseAttribute<T> {

	/** Products a license is issued for. */
	public enum LicenseType {
		MIRIRIA_WEB_SERVER
	}

	private static final Map<String, LicenseAttribute<?>> BY_ID = new HashMap<>();

	public static final LicenseAttribute<String> LICENSE_KEY = new LicenseAttribute<>("license.key", String.class);
	public static final LicenseAttribute<String> LICENSE_SERIAL = new LicenseAttribute<>("license.serial", String.class);
	public static final LicenseAttribute<String> ITTC_CODEBASE_URL = new LicenseAttribute<>("ittc.codebase.url", String.class);
	public static final LicenseAttribute<Date> LICENSE_VALID_THROUGH = new LicenseAttribute<>("license.valid.through", Date.class);
	/** hardware addresses the license is bound to, separated by commas */
	public static final LicenseAttribute<String> LICENSE_MAC_ADDRESSES = new LicenseAttribute<>("license.mac.addresses", String.class);
	public static final LicenseAttribute<Boolean> CLUSTERING_ENABLED = new LicenseAttribute<>("clustering.enabled", Boolean.class);
	public static final LicenseAttribute<Boolean> DEMO_LICENSE = new LicenseAttribute<>("demo.license", Boolean.class);
	public static final LicenseAttribute<Integer> NUANCE_MAX_USERS = new LicenseAttribute<>("nuance.max.users", Integer.class);

	private final String id;
	private final Class<T> type;

	private LicenseAttribute(String id, Class<T> type) {
		this.id = id;
		this.type = type;
		BY_ID.put(id, this);
	}

	public String getId() {
		return id;
	}

	public String stringifyAttribute(T value) {
		return value instanceof Date ? Long.toString(((Date) value).getTime()) : String.valueOf(value);
	}

	public T parseAttribute(String string) {
		Object value;
		if (type == Integer.class) {
			value = Integer.valueOf(string.trim());
		} else if (type == Boolean.class) {
			value = Boolean.valueOf(string.trim());
		} else if (type == Date.class) {
			value = new Date(Long.parseLong(string.trim()));
		} else {
			value = string;
		}
		return type.cast(value);
	}

	/**
	 * @return the attribute with the id, or null when there is none
	 */
	public static LicenseAttribute licenseAttributeForId(String id) {
		return BY_ID.get(id);
	}

	@Override
	public String toString() {
		return id;
	}
}
