package scanclient.util.translate;

/**
 * Turns values into text in the user's language.
 */
public interface Translator {

    String enumToString(Enum<?> value);
}
