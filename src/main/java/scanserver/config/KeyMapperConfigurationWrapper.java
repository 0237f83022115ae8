/*
 * Wraps another configuration and applies one key-mapping function to every key that crosses it,
 * both keys handed in by callers and keys handed out by the iterators. Lookups, typed getters and
 * enum reads pass the mapped key to the delegate and return its result unchanged, while isEmpty
 * and size are taken directly from the delegate.
 */
package scanserver.config;

import com.miriria.config.MiriRiaConfiguration;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public class KeyMapperConfigurationWrapper implements MiriRiaConfiguration {

    private final MiriRiaConfiguration delegate;
    private final Function<String, String> keyMapper;

    public KeyMapperConfigurationWrapper(MiriRiaConfiguration delegate, Function<String, String> keyMapper) {
        this.delegate = delegate;
        this.keyMapper = keyMapper;
    }

    private String map(String key) {
        return keyMapper.apply(key);
    }

    /**
     * Keys come out already mapped, and passing one back to a getter maps it a second time, so
     * that round trip finds a value only where the delegate accepts the twice-mapped key.
     */
    @Override
    public Iterator<String> getKeys() {
        Iterator<String> it = delegate.getKeys();
        // Only hasNext and next are overridden, so remove keeps the Iterator default, which throws
        // UnsupportedOperationException.
        return new Iterator<String>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }
            @Override
            public String next() {
                return map(it.next());
            }
        };
    }

    @Override
    public Iterator<String> getKeys(String prefix) {
        Iterator<String> it = delegate.getKeys(prefix);
        return new Iterator<String>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }
            @Override
            public String next() {
                return map(it.next());
            }
        };
    }

    @Override
    public Object getProperty(String key) {
        return delegate.getProperty(map(key));
    }

    @Override
    public boolean containsKey(String key) {
        return delegate.containsKey(map(key));
    }

    @Override
    public Optional<String> getString(String key) {
        return delegate.getString(map(key));
    }

    @Override
    public Optional<Integer> getInteger(String key) {
        return delegate.getInteger(map(key));
    }

    @Override
    public Optional<Double> getDouble(String key) {
        return delegate.getDouble(map(key));
    }

    @Override
    public Optional<Boolean> getBoolean(String key) {
        return delegate.getBoolean(map(key));
    }

    @Override
    public <T> Optional<List<T>> getList(Class<T> clazz, String key) {
        return delegate.getList(clazz, map(key));
    }

    @Override
    public <T> Optional<T> get(Class<T> clazz, String key) {
        return delegate.get(clazz, map(key));
    }

    @Override
    public <T extends Enum<T>> Optional<T> getEnum(String key, Class<T> enumType) {
        return delegate.getEnum(map(key), enumType);
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    /**
     * Counts the delegate's keys, so it can exceed the number of distinct names from getKeys when
     * the mapper sends two keys to the same name.
     */
    @Override
    public int size() {
        return delegate.size();
    }
}
