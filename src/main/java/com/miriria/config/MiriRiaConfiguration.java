/*
 * Defines a read-only contract for looking up configuration values by string key, returning typed
 * results wrapped in Optional so an absent key yields empty rather than null. Implementations
 * supply the raw lookups, and getEnum builds on getString.
 */
package com.miriria.config;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import daltetec.util.Errors;

/**
 * Interface with typed accessors for configuration values.
 */
public interface MiriRiaConfiguration {
    /**
     * Check if a Key exist.
     */
    boolean containsKey(String key);
    
    /**
     * Get keys.
     */
    Iterator<String> getKeys();

    /**
     * Get the keys that start with prefix.
     */
    Iterator<String> getKeys(String prefix);
    
    /**
     * Get a Property.
     */
    Object getProperty(String key);
    
    /**
     * Get a String from Configuration.
     */
    Optional<String> getString(String key);

    /**
     * Get a Integer from Configuration.
     */
    Optional<Integer> getInteger(String key);

    /**
     * Get a Double from Configuration.
     */
    Optional<Double> getDouble(String key);

    /**
     * Get a Boolean from Configuration.
     */
    Optional<Boolean> getBoolean(String key);

    /**
     * Get a List from Configuration.
     */
    <T> Optional<List<T>> getList(Class<T> type, String key);

    /**
     * Get a value of the given type from Configuration.
     */
    <T> Optional<T> get(Class<T> type, String key);

    /**
     * Get a Enum Values from Configuration.
     */
    default <T extends Enum<T>> Optional<T> getEnum(
            final String key,
            final Class<T> enumType
    ) {
        // The lookup and conversion run inside the supplier given to Errors.rethrow().get, so any
        // exception from Enum.valueOf passes through that wrapper instead of being caught here.
        return Errors.rethrow().get(() -> {
            Optional<String> maybeValue = getString(key);
            if (maybeValue.isPresent()) {
                // Enum.valueOf matches the constant name exactly and case-sensitively: for an enum
                // with constant RED, "RED" gives RED while "red" throws IllegalArgumentException.
                return Optional.of(Enum.valueOf(enumType, maybeValue.get()));
            }
            // A missing key yields empty without consulting enumType at all.
            return Optional.empty();
        });
    }
    
    /**
     * No default derives this from size, so each implementation answers both on its own.
     */
    boolean isEmpty();
    
    int size();
}
