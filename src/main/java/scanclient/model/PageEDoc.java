package scanclient.model;

/**
 * A page holding an electronic document (e.g. an office file) instead of an image. Stored as a
 * page (ntype 'P') with the flag edoc set.
 */
public class PageEDoc extends Page {

    public PageEDoc() {
    }

    @Override
    public boolean isEDoc() {
        return true;
    }
}
