package scanclient.util.translate;

import java.io.Serializable;

/**
 * A message for the end user, kept as a translation key with its arguments so that the client
 * shows it in its own language.
 */
public class TrMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final Object[] args;

    public TrMessage(String key, Object... args) {
        this.key = key;
        this.args = args;
    }
}
