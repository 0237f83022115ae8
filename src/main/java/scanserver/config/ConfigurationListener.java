/*
 * Declares callbacks for changes to one property and for whole-configuration reloads.
 */
package scanserver.config;

import java.util.function.Consumer;

public interface ConfigurationListener {
    void setPropertyListener(Object property, Consumer<Object> listener);
    void addConfigurationReloadedListener(Runnable listener);

}
