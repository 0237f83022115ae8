/*
 * Exposes a configuration interface T as a dynamic proxy whose getters read values from the
 * builder's configuration. Each getter call goes to invokeProxy, which strips a get or is prefix
 * and lowercases the method name, then tries three keys in turn: the name itself, an unambiguous
 * simplified alias built once in the constructor, and an explicit mapping added with
 * withPropertyMap. When none yields a value, a per-type default set through the with* methods is
 * returned. Listener registration is passed on to the builder with this instance as owner.
 */
package scanserver.config;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DynamicConfigImplementation<T> implements ConfigurationListener {

    static Logger logger = LogManager.getLogger(DynamicConfigImplementation.class);

    T configImpl;
    Class<T> configClass;
    BaseConfigurationBuilder configurationBuilder;
    /**
     * Maps each simplified key to the one real key that produced it, built once from the keys
     * present at construction, so keys added on a later reload get no alias here.
     */
    Map<String, String> simplifiedKeys;
    /**
     * Keys are lowercased method names without their get or is prefix, values are property names
     * already passed through genericKeyMapper.
     */
    Map<String, String> methodPropMap = new HashMap<>();

    private String defaultStringValue = null;
    private Integer defaultIntValue = null;
    private Double defaultDoubleValue = null;
    private Boolean defaultBooleanValue = null;
    private List defaultListValue = null;

    public DynamicConfigImplementation(BaseConfigurationBuilder configurationBuilder, Class<T> configClass) {
        this.configurationBuilder = configurationBuilder;
        this.simplifiedKeys = getSimplifiedKeyAlternatives(configurationBuilder);
        this.configClass = configClass;
        // Every call on the proxy, including the Object methods toString, hashCode and equals, is
        // routed to invokeProxy.
        this.configImpl = (T) Proxy.newProxyInstance(configClass.getClassLoader(),
                new Class[]{configClass},
                (proxy, method, args) -> invokeProxy(proxy, method, args));
    }

    /**
     * Registers an explicit property name for a getter, used only after the direct and simplified
     * lookups both fail; returns this so calls can be chained.
     */
    public DynamicConfigImplementation<T> withPropertyMap(String methodName, String propName) {
        // The prefix check is case sensitive and runs before lowercasing, so "getTimeout" becomes
        // "Timeout" and then "timeout", while "GetTimeout" keeps its prefix.
        if (methodName.startsWith("get")) {
            methodName = methodName.substring(3);
        } else if (methodName.startsWith("is")) {
            methodName = methodName.substring(2);
        }
        methodName = methodName.toLowerCase(Locale.ROOT);
        methodPropMap.put(methodName, BaseConfigurationBuilder.genericKeyMapper(propName));
        return this;
    }

    public DynamicConfigImplementation<T> withDefaultStringValue(String defaultStringValue) {
        this.defaultStringValue = defaultStringValue;
        return this;
    }
    public DynamicConfigImplementation<T> withDefaultIntValue(int defaultIntValue) {
        this.defaultIntValue = defaultIntValue;
        return this;
    }
    public DynamicConfigImplementation<T> withDefaultDoubleValue(double defaultDoubleValue) {
        this.defaultDoubleValue = defaultDoubleValue;
        return this;
    }
    public DynamicConfigImplementation<T> withDefaultBooleanValue(boolean defaultBooleanValue) {
        this.defaultBooleanValue = defaultBooleanValue;
        return this;
    }
    public DynamicConfigImplementation<T> withDefaultListValue(List defaultListValue) {
        this.defaultListValue = defaultListValue;
        return this;
    }

    // Simplified keys that map to more than one real key are ambiguous and therefore dropped
    private static Map<String, String> getSimplifiedKeyAlternatives(BaseConfigurationBuilder configurationBuilder) {
        Map<String, String> simplifiedKeys = new HashMap<>();
        Set<String> excludedSimplifiedKeys = new HashSet<>();
        Iterator<String> it = configurationBuilder.getConfiguration().getKeys();
        while (it.hasNext()) {
            String key = it.next();
            String simplifiedKey = BaseConfigurationBuilder.lettersAndDigitsKeyMapper(key);
            // Once a simplified key has been seen twice it stays in the excluded set, so a third
            // key with the same simplified form cannot add it back.
            if (simplifiedKeys.containsKey(simplifiedKey) || excludedSimplifiedKeys.contains(simplifiedKey)) {
                simplifiedKeys.remove(simplifiedKey);
                excludedSimplifiedKeys.add(simplifiedKey);
            } else {
                simplifiedKeys.put(simplifiedKey, key);
            }
        }
        return simplifiedKeys;
    }

    public T getConfigImpl() {
        return configImpl;
    }

    /**
     * Resolves a getter by name; methods with parameters throw, so equals on the proxy throws as
     * well.
     */
    public Object invokeProxy(Object proxy, Method method, Object[] args) throws Throwable {
        // Lowercasing first means getTimeout, isTimeout and timeout all resolve to "timeout".
        String methodName = method.getName().toLowerCase(Locale.ROOT);
        if (methodName.startsWith("get")) {
            methodName = methodName.substring(3);
        } else if (methodName.startsWith("is")) {
            methodName = methodName.substring(2);
        }
        Class[] params = method.getParameterTypes();
        if (params.length == 0) { //getter
            Function<String, Optional<?>> getterInvoker = mName -> {
                // Only an exact List return type is read as a list of Object; every other return
                // type, including primitives, goes through the typed get.
                if (method.getReturnType() == List.class) {
                    return configurationBuilder.getConfiguration().getList(Object.class, mName);
                } else {
                    return configurationBuilder.getConfiguration().get(method.getReturnType(), mName);
                }
            };
            Optional<?> maybeValue = getterInvoker.apply(methodName);
            if (!maybeValue.isPresent()) {
                if (simplifiedKeys.containsKey(methodName)) {
                    // The lowercased method name is used as a simplified key here, so this alias
                    // matches only where the lettersAndDigitsKeyMapper form of a stored key equals
                    // that name.
                    maybeValue = getterInvoker.apply(simplifiedKeys.get(methodName));
                }
            }
            if (!maybeValue.isPresent()) {
                if (methodPropMap.containsKey(methodName)) {
                    maybeValue = getterInvoker.apply(methodPropMap.get(methodName));
                }
            }
            if (maybeValue.isPresent()) {
                return maybeValue.get();
            } else {
                // Defaults are matched by exact class, so a getter returning Integer rather than
                // int, or any other unlisted type, gets null when no value is found.
                Class retType = method.getReturnType();
                if (retType == String.class) {
                    return defaultStringValue;
                } else if (retType == int.class) {
                    return defaultIntValue;
                } else if (retType == double.class) {
                    return defaultDoubleValue;
                } else if (retType == boolean.class) {
                    return defaultBooleanValue;
                } else if (retType == List.class) {
                    return defaultListValue;
                }
                return null;
            }
        } else {
            throw new RuntimeException("NYI");
        }
    }

    public void dumpAllProperties() {
        dumpAllProperties(configImpl);
    }

    /**
     * Logs at debug every public no-argument, non-void method of the object with its result type
     * and value; on the proxy this includes the Object methods, and toString and getClass are left
     * out of the output.
     */
    public static void dumpAllProperties(Object objToDump) {
        Arrays.stream(objToDump.getClass().getMethods()).forEach(m -> {
            if (m.getParameterTypes().length == 0 && m.getReturnType() != void.class) {
                try {
                    Object obj = m.invoke(objToDump);
                    String name = m.getName();
                    if (!"toString".equals(name) && !"getClass".equals(name)) {
                        logger.debug(String.format("%s -> (%s) %s", name,
                                obj == null ? "null" : obj.getClass().getTypeName(),
                                obj == null ? "null" : obj.toString()));
                    }
                } catch (Throwable t) {
                    // hashCode runs through invokeProxy too and fails when neither a value nor an
                    // int default is found, so its error is not logged.
                    if (!"hashCode".equals(m.getName())) {
                        logger.debug("{} -> error: {}", m.getName(), t.getMessage());
                    }
                }
            }
        });
    }

    @Override
    public void setPropertyListener(Object notifyKey, Consumer<Object> notifyHandler) {
        // Passes this instance as the owner so the builder can tie the handler to this proxy.
        configurationBuilder.setPropertyListener(this, notifyKey, notifyHandler);
    }

    @Override
    public void addConfigurationReloadedListener(Runnable listener) {
        configurationBuilder.addConfigurationReloadedListener(this, listener);
    }

}
