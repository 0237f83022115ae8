package scanclient.model;

/**
 * A page holding an electronic document (e.g. an office file) instead of an image. Stored as a
 * page (ntype 'P') with the flag edoc set.
 */
public class PageEDoc extends Page {
    private transient boolean encrypted;
    private transient long sourceSize;

    public PageEDoc() {
    }

    @Override
    public boolean isEDoc() {
        return true;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public void setSourceSize(long sourceSize) {
        this.sourceSize = sourceSize;
    }
}
