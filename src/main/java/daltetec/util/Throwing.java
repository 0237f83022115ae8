package daltetec.util;

/**
 * Functional interfaces whose methods may throw checked exceptions. Those under Specific name the
 * exception type; the others throw any Throwable.
 */
public interface Throwing {

    interface Runnable extends Specific.Runnable<Throwable> {
    }

    interface Supplier<T> extends Specific.Supplier<T, Throwable> {
    }

    interface Specific {

        @FunctionalInterface
        interface Runnable<E extends Throwable> {
            void run() throws E;
        }

        @FunctionalInterface
        interface Supplier<T, E extends Throwable> {
            T get() throws E;
        }

        @FunctionalInterface
        interface Consumer<T, E extends Throwable> {
            void accept(T t) throws E;
        }

        @FunctionalInterface
        interface Function<T, R, E extends Throwable> {
            R apply(T t) throws E;
        }
    }
}
