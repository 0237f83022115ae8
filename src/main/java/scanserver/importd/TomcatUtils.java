package scanserver.importd;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.coyote.ProtocolHandler;
import org.apache.tomcat.util.IntrospectionUtils;

/**
 * Settings of the embedded Tomcat.
 */
public class TomcatUtils {

	private TomcatUtils() {
	}

	/**
	 * Sets an attribute of the protocol handler (e.g. maxThreads) whose name is matched
	 * case-insensitively against its setters.
	 *
	 * @return false when the handler has no such setter or the value does not fit it
	 */
	public static boolean setProtocolHandlerPropertyCI(ProtocolHandler handler, String attribute, String value)
			throws InvocationTargetException, IllegalAccessException {
		for (Method m : handler.getClass().getMethods()) {
			if (m.getParameterCount() == 1 && m.getName().equalsIgnoreCase("set" + attribute)) {
				return IntrospectionUtils.setProperty(handler, m.getName().substring(3), value);
			}
		}
		return false;
	}
}
