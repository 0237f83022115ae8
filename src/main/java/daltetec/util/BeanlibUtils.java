/*
 * Replaces null String properties of beans with empty strings throughout an object graph. replace
 * walks depth-first through collection elements, map values, object-array elements and bean
 * property values. A shared identity set makes each object be handled once, so cycles end.
 * isProjectBean restricts introspection to classes outside the listed library package prefixes.
 * Introspection failures and properties that throw when read or set are skipped without notice.
 */
package daltetec.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Helpers for beans copied with beanlib.
 */
public class BeanlibUtils {

    private BeanlibUtils() {
    }

    /**
     * Sets every null String property (one with a public getter and setter) to "", in the bean and
     * in the beans it reaches through properties, collections and maps. Returns the bean.
     */
    public static Object replaceNullWithEmptyStrings(Object bean) {
        // Identity, not equals, decides what was seen: two equal but distinct beans are both
        // handled.
        replace(bean, Collections.newSetFromMap(new IdentityHashMap<>()));
        return bean;
    }

    private static void replace(Object obj, Set<Object> visited) {
        // add returns false for an object already visited, which stops cycles and repeated work on
        // shared objects.
        if (obj == null || !visited.add(obj)) {
            return;
        }
        if (obj instanceof Collection) {
            for (Object o : (Collection<?>) obj) {
                replace(o, visited);
            }
            return;
        }
        if (obj instanceof Map) {
            // Only values are walked; map keys stay untouched.
            for (Object o : ((Map<?, ?>) obj).values()) {
                replace(o, visited);
            }
            return;
        }
        if (obj instanceof Object[]) {
            for (Object o : (Object[]) obj) {
                replace(o, visited);
            }
            return;
        }
        // Boxed numbers, library types and enums stop here, e.g. java.lang.Integer or any org.*
        // class.
        if (!isProjectBean(obj.getClass())) {
            return;
        }
        BeanInfo info;
        try {
            // The stop class Object keeps getClass from being listed as a property.
            info = Introspector.getBeanInfo(obj.getClass(), Object.class);
        } catch (IntrospectionException ex) {
            return;
        }
        for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
            Method getter = pd.getReadMethod();
            // Properties without a plain no-argument getter are not read.
            if (getter == null || getter.getParameterCount() != 0) {
                continue;
            }
            try {
                Object value = getter.invoke(obj);
                Method setter = pd.getWriteMethod();
                // A null String property with no setter stays null. A non-null String is neither
                // changed nor walked into.
                if (value == null && pd.getPropertyType() == String.class && setter != null) {
                    setter.invoke(obj, "");
                } else if (value != null && !(value instanceof String)) {
                    // Any other non-null value is walked, which reaches nested beans and their
                    // collections.
                    replace(value, visited);
                }
            } catch (ReflectiveOperationException | RuntimeException ex) {
                // a property that cannot be read or set stays as it is
            }
        }
    }

    private static boolean isProjectBean(Class<?> cls) {
        String name = cls.getName();
        return !cls.isPrimitive() && !cls.isEnum() && !name.startsWith("java.") && !name.startsWith("javax.")
                && !name.startsWith("org.") && !name.startsWith("com.sun.") && !name.startsWith("net.sf.");
    }
}
