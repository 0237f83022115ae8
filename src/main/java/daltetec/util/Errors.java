package daltetec.util;

import java.util.function.Consumer;

/**
 * Runs code that may throw checked exceptions under a policy: suppress() drops every exception,
 * rethrow() throws unchecked ones as they are and checked ones wrapped in a RuntimeException.
 */
public abstract class Errors {

    private static final Handling SUPPRESS = new Handling(error -> { });
    private static final Rethrowing RETHROW = new Rethrowing();

    protected final Consumer<Throwable> handler;

    protected Errors(Consumer<Throwable> handler) {
        this.handler = handler;
    }

    public static Handling suppress() {
        return SUPPRESS;
    }

    public static Rethrowing rethrow() {
        return RETHROW;
    }

    public void run(Throwing.Runnable runnable) {
        wrap(runnable).run();
    }

    public Runnable wrap(Throwing.Runnable runnable) {
        return () -> {
            try {
                runnable.run();
            } catch (Throwable e) {
                handler.accept(e);
            }
        };
    }

    /**
     * A policy that lets the code go on: a failed supplier gives a default value.
     */
    public static class Handling extends Errors {

        protected Handling(Consumer<Throwable> handler) {
            super(handler);
        }

        public <T> T getWithDefault(Throwing.Supplier<T> supplier, T onFailure) {
            try {
                return supplier.get();
            } catch (Throwable e) {
                handler.accept(e);
                return onFailure;
            }
        }
    }

    /**
     * The policy that throws every failure on, unchecked.
     */
    public static class Rethrowing extends Errors {

        protected Rethrowing() {
            super(Rethrowing::asRuntime);
        }

        private static void asRuntime(Throwable e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            if (e instanceof Error) {
                throw (Error) e;
            }
            throw new RuntimeException(e);
        }

        public <T> T get(Throwing.Supplier<T> supplier) {
            try {
                return supplier.get();
            } catch (Throwable e) {
                asRuntime(e);
                return null;
            }
        }
    }
}
