package scanclient.model.annotations;

/**
 * An image (rubber stamp) on a page: a predefined one by path, or a custom one identified by the
 * hash of its image.
 */
public class ImageAnnotation extends Annotation {
    private String path;
    private String customImageHash;

    public ImageAnnotation() {
    }

    public boolean isCustomImageAnnotation() {
        return customImageHash != null;
    }

    public String getPath() {
        return path;
    }

    public String getCustomImageHash() {
        return customImageHash;
    }
}
