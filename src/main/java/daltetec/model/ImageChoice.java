package daltetec.model;

/**
 * Which image of a page an export takes: the alternate image whose alias an expression gives,
 * optionally falling back to the page's own image. Written as "[true:|false:]alias".
 */
public class ImageChoice {
    public final String alias;
    public final boolean useDefaultIfAliasMissing;

    public ImageChoice(String alias, boolean useDefaultIfAliasMissing) {
        this.alias = alias;
        this.useDefaultIfAliasMissing = useDefaultIfAliasMissing;
    }

    /**
     * The choice written in the text; null for no text (the page's own image).
     */
    public static ImageChoice decode(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        if (text.startsWith("true:") || text.startsWith("false:")) {
            int colon = text.indexOf(':');
            return new ImageChoice(text.substring(colon + 1), Boolean.parseBoolean(text.substring(0, colon)));
        }
        return new ImageChoice(text, false);
    }
}
