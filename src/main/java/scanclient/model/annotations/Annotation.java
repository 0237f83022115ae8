package scanclient.model.annotations;

import java.io.Serializable;

/**
 * An annotation on a page image: its center and size, in pixels or, once made relative, as
 * fractions of the image size.
 */
public abstract class Annotation implements Serializable {
    private double x;
    private double y;
    private double width;
    private double height;
    private boolean relative;

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        this.relative = false;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.relative = false;
    }

    /**
     * Turns pixel coordinates into fractions of an image of the given size.
     */
    public void toRelative(int imageWidth, int imageHeight) {
        if (!relative) {
            x /= imageWidth;
            width /= imageWidth;
            y /= imageHeight;
            height /= imageHeight;
            relative = true;
        }
    }

    /** centre, in pixels or (when relative) as a fraction of the image width */
    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public boolean isRelative() {
        return relative;
    }
}
