/*
 * Keeps a map snapshot of the configuration and, when told of a change, diffs it against a fresh
 * snapshot to fire callbacks. getNotifiableProperty links a canonical property key to a notify
 * key, and setPropertyListener links that notify key to handlers owned by a confImpl.
 * configurationChanged calls the handlers of each notify key whose property changed and records
 * which confImpls were notified. Then it runs the reload listeners of only those confImpls and
 * stores the new snapshot. Handlers and listeners are held weakly and pruned when new ones
 * register. initialized must run first so that a snapshot exists.
 */
package scanserver.config;

import com.miriria.config.MiriRiaConfiguration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import daltetec.util.Errors;

public abstract class BaseConfigurationBuilder {
    Logger logger = LogManager.getLogger( BaseConfigurationBuilder.class );
    /**
     * Maps a notify key to its handlers. Access is guarded by synchronizing on this map.
     */
    protected Map<Object, Collection<NotifyImpl>> notifiables = new HashMap<>();
    /**
     * Maps a canonical property key to notify keys. Each getNotifiableProperty call appends, so a
     * notify key can appear several times for one property key, and its handlers then run once per
     * occurrence.
     */
    protected Map<String, Collection<Object>> notifiableKeys = new HashMap<>();
    protected List<ConfReloadListenerImpl> configurationReloadedListeners = new ArrayList<>();
    /**
     * Replaced at the end of each configurationChanged pass.
     */
    private Map<String, Object> currConfig;

    public abstract MiriRiaConfiguration getConfiguration();

    protected void initialized() {
        currConfig = getAsMap(getConfiguration());
    }

    /**
     * Copies each key from getKeys with its getProperty value. Keys are taken as the configuration
     * lists them, with no mapping.
     */
    Map<String, Object> getAsMap(MiriRiaConfiguration configuration) {
            Iterator<String> keys = configuration.getKeys();
            Map<String, Object> result = new HashMap<>();

            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, configuration.getProperty(key));
            }
            return result;
    }

    protected void configurationChanged() {
        Set<Object> notifiedConfImplementations = new HashSet<>();

        Map<String, Object> oldConf = currConfig;
        Map<String, Object> newConf = getAsMap(getConfiguration());

        try {
            // detect property changes
            {
                // The union catches added and removed keys as well as changed ones. If old has
                // timeout=30 and new lacks it, 30 is compared with null and counts as a change.
                Set<String> keys = new HashSet<>(oldConf.keySet());
                keys.addAll(newConf.keySet());

                for ( String key: keys ) {
                    // Exact lookup of the snapshot key, and keys without registrations are
                    // skipped.
                    Collection notifyKeys = notifiableKeys.get(key);

                    if ( notifyKeys != null ) {
                        for (Object notifyKey: notifyKeys) {
                            Collection<NotifyImpl> nImpl;
                            synchronized ( notifiables ) {
                                if ( notifyKey == null || !notifiables.containsKey(notifyKey) ) continue;
                                // Copied under the lock so that handlers run outside it and may
                                // register new listeners without changing the list being iterated.
                                nImpl = new ArrayList<>(notifiables.get(notifyKey));
                            }

                            Object oldValue = oldConf.get(key);
                            Object newValue = newConf.get(key);

                            if ( !Objects.equals( oldValue, newValue ) ) {
                                logger.debug( String.format( "Property change detected, key=\"%s\", notifyKey=\"%s\", oldValue=\"%s\", newValue=\"%s\"",
                                        key,
                                        notifyKey,
                                        oldValue,
                                        newValue
                                ) );
                                try {
                                    // Collected handlers are skipped. If one handler throws, the
                                    // rest for this notify key and property are skipped for this
                                    // key, and the error is logged below.
                                    nImpl.forEach(notifyImpl -> notifyImpl.notifyHandler().ifPresent(h -> {
                                        h.accept(notifyKey);
                                        // Recorded only after the handler returns normally.
                                        notifiedConfImplementations.add(notifyImpl.confImpl);
                                    }));
                                }
                                catch ( Exception e ) {
                                    String  msg = String.format( "Unexpected error while calling configuration property callback handler for key=\"%s\", notifyKey=\"%s\", oldValue=\"%s\", newValue=\"%s\"",
                                            key,
                                            notifyKey,
                                            oldValue,
                                            newValue
                                    );
                                    logger.error( msg, e);
                                }
                            }
                        }
                    }
                }
            }

        } catch ( Exception e ) {
            logger.error("Unexpected error while calling configuration property callbacks", e);
        }

        List<ConfReloadListenerImpl> reloadListeners;
        synchronized ( configurationReloadedListeners ) {
            reloadListeners = new ArrayList<>(configurationReloadedListeners);
        }
        // A listener runs only if at least one handler of its confImpl fired in this pass. It runs
        // at most once per pass, however many keys changed.
        reloadListeners.forEach(lsnrImpl -> {
            try {
                if ( notifiedConfImplementations.contains(lsnrImpl.confImpl) ) {
                    lsnrImpl.listener().ifPresent( lsnr -> lsnr.run() );
                }
            }
            catch ( Exception e ) {
                logger.error("Unexpected error while calling configuration-reloaded listener", e);
            }
        });

        // Set even when callbacks failed, so the same change is not reported again.
        currConfig = newConf;
    }

    /**
     * The handler is held only through a WeakReference, so the caller must keep a strong reference
     * or it silently stops firing.
     */
    public void setPropertyListener( Object confImpl, Object notifyKey, Consumer<Object> notifyHandler ){
        if ( notifyHandler == null ) {
            throw new NullPointerException("Runnable cannot be null");
        }

        synchronized ( notifiables ) {
            // clean stale entries
            Errors.suppress().run(() -> {
                // Collected handlers are dropped, and a notifyKey is dropped once none of its
                // handlers remain.
                notifiables.values().forEach(entries -> entries.removeIf(entry -> !entry.notifyHandler().isPresent()));
                List<Object> removedKeys = notifiables.keySet().stream().filter(key -> notifiables.get(key).isEmpty()).collect(Collectors.toList());

                if ( removedKeys.size() > 0 ) {
                    logger.debug("Removing {} weak-referenced entries from notifiables", removedKeys.size());
                }

                removedKeys.forEach(notifiables::remove);
            });
            // Several handlers, from the same or different owners, may share one notify key.
            notifiables.computeIfAbsent(notifyKey, k -> new ArrayList<>());
            notifiables.get(notifyKey).add(NotifyImpl.of(confImpl, notifyHandler));
        }
    }

    public void addConfigurationReloadedListener( Object confImpl, Runnable listener ) {
        synchronized ( configurationReloadedListeners ) {
            // clean stale entries
            Errors.suppress().run(() -> {
                List<ConfReloadListenerImpl> removeEntries = configurationReloadedListeners.stream().filter(impl -> !impl.listener().isPresent()).collect(Collectors.toList());

                if ( removeEntries.size() > 0 ) {
                    logger.debug("Removing {} weak-referenced entries from configuration-reload-listeners", removeEntries.size());
                }

                configurationReloadedListeners.removeAll(removeEntries);
            });
            // Held weakly like property handlers. Stale entries are removed only here, on the next
            // registration.
            configurationReloadedListeners.add(ConfReloadListenerImpl.of(confImpl, listener));
        }
    }

    /**
     * With a notify key, "Scan_DPI" is registered and passed to f as "scan.dpi". With a null
     * notify key, the raw key goes to f and nothing is registered.
     */
    public <T> T getNotifiableProperty(String key, Object notifyKey, Function<String, T> f) {
        if ( notifyKey != null ) {
            key = genericKeyMapper(key);
            notifiableKeys.computeIfAbsent(key, k -> new ArrayList<>());
            notifiableKeys.get(key).add(notifyKey);
        }
        return f.apply(key);
    }

    /**
     * Example: "MIRIRIA_SCAN_DPI" -> "scan.dpi". Unlike genericKeyMapper, hyphens are kept.
     */
    public static String envKeyMapper(String k) {
        // Lower-casing first makes the "miriria_" prefix test case-insensitive.
        k = k.toLowerCase(Locale.ROOT);
        if (k.startsWith("miriria_")) {
            k = k.substring("miriria_".length());
        }
        k = k.replace("_", ".");
        return k;
    }

    public static String genericKeyMapper(String k) {
        return ApacheConfigurationBridge.canonicalizeKey(k);
    }

    /**
     * "scan.max-size_2" becomes "scanmaxsize2". Every character that is not a letter or digit is
     * dropped.
     */
    public static String lettersAndDigitsKeyMapper(String k) {
        int[] codePoints = k.chars().filter(ch -> Character.isLetter(ch) || Character.isDigit(ch)).toArray();
        return new String(codePoints, 0, codePoints.length);
    }

    /**
     * Keeps the owner strongly and the handler weakly. The owner is used to pick which reload
     * listeners run.
     */
    static class NotifyImpl {
        Object confImpl;
        WeakReference<Consumer<Object>> notifyHandlerRef;

        private static NotifyImpl of( Object confImpl, Consumer<Object> notifyHandler ) {
            NotifyImpl nImpl = new NotifyImpl();
            nImpl.confImpl = confImpl;
            nImpl.notifyHandlerRef = new WeakReference<>(notifyHandler);
            return nImpl;
        }

        /**
         * Empty once the handler has been garbage-collected. The pruning in setPropertyListener
         * uses this to drop stale entries.
         */
        Optional<Consumer<Object>> notifyHandler() {
            return Optional.ofNullable(notifyHandlerRef.get());
        }
    }

    static class ConfReloadListenerImpl {
        Object confImpl;
        WeakReference<Runnable> listenerRef;

        private static ConfReloadListenerImpl of( Object confImpl, Runnable listener ) {
            ConfReloadListenerImpl cImpl = new ConfReloadListenerImpl();
            cImpl.confImpl = confImpl;
            cImpl.listenerRef = new WeakReference<>(listener);
            return cImpl;
        }

        Optional<Runnable> listener() {
            return Optional.ofNullable(listenerRef.get());
        }
    }
}
