/*
 * Implements MiriRiaConfiguration over an ImmutableConfiguration obtained from a supplier on every
 * method call, so each lookup sees whatever the supplier currently returns. Single-key lookups
 * canonicalize the key before asking the underlying configuration. The typed getters pass a null
 * default, so a missing key becomes an empty Optional instead of an exception. Key listing and
 * sizing pass through without any key mapping.
 */
package scanserver.config;

import com.miriria.config.MiriRiaConfiguration;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.configuration2.ImmutableConfiguration;

public class ApacheConfigurationBridge implements MiriRiaConfiguration {
    /**
     * Called once per method invocation, and no result is cached.
     */
    protected Supplier<ImmutableConfiguration> configurationSupplier;

    public ApacheConfigurationBridge( Supplier<ImmutableConfiguration> configurationSupplier ) {
        this.configurationSupplier = configurationSupplier;
    }

    // lower-cases the key, turns '_' into '.' and drops '-'
    public static String canonicalizeKey( String key ) {
        // Example: "Scan_Max-Size" -> "scan.maxsize". toLowerCase uses the root locale.
        return key.toLowerCase(Locale.ROOT).replace("_", ".").replace("-", "");
    }

    @Override
    public boolean containsKey(String key) {
        // "Scan_Max-Size" is found when the stored key is "scan.maxsize".
        return configurationSupplier.get().containsKey(canonicalizeKey(key));
    }

    @Override
    public Iterator<String> getKeys() {
        // Keys come back as stored, not canonicalized.
        return configurationSupplier.get().getKeys();
    }

    @Override
    public Iterator<String> getKeys(String prefix) {
        // The empty delimiter lists every key that starts with prefix, such as "bonecp." (the
        // one-argument form only matches a prefix followed by a dot).
        return configurationSupplier.get().getKeys(prefix, "");
    }

    @Override
    public Object getProperty(String key) {
        return configurationSupplier.get().getProperty(canonicalizeKey(key));
    }

    @Override
    public Optional<String> getString(String key) {
        // The null default turns a missing key into Optional.empty(). A value that cannot be
        // converted still throws from Commons Configuration.
        return Optional.ofNullable(configurationSupplier.get().getString(canonicalizeKey(key), null));
    }

    @Override
    public Optional<Integer> getInteger(String key) {
        return Optional.ofNullable(configurationSupplier.get().getInteger(canonicalizeKey(key), null));
    }

    @Override
    public Optional<Double> getDouble(String key) {
        return Optional.ofNullable(configurationSupplier.get().getDouble(canonicalizeKey(key), null));
    }

    @Override
    public Optional<Boolean> getBoolean(String key) {
        return Optional.ofNullable(configurationSupplier.get().getBoolean(canonicalizeKey(key), null));
    }

    @Override
    public <T> Optional<List<T>> getList(Class<T> cls, String key) {
        return Optional.ofNullable(configurationSupplier.get().getList(cls, canonicalizeKey(key), null));
    }

    @Override
    public <T> Optional<T> get(Class<T> cls, String key) {
        // This form has no default argument, and a missing key yields null, which becomes an empty
        // Optional.
        return Optional.ofNullable(configurationSupplier.get().get(cls, canonicalizeKey(key)));
    }

    @Override
    public <T extends Enum<T>> Optional<T> getEnum(String key, Class<T> enumType) {
        // Passing a null default turns a missing key into an empty Optional, like the other getters.
        return Optional.ofNullable(configurationSupplier.get().getEnum(canonicalizeKey(key), enumType, null));
    }

    @Override
    public boolean isEmpty() {
        return configurationSupplier.get().isEmpty();
    }

    @Override
    public int size() {
        return configurationSupplier.get().size();
    }

}
