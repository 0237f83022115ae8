package scanclient.util;

/**
 * A mutable box for one value, for lambdas, inner classes and dialogs that hand back a result.
 */
public class Holder<T> {

    public T value;

    public Holder(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
