package scanclient.util;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageReadParam;
import javax.imageio.metadata.IIOMetadata;

/**
 * Reads the page images of an import file one by one, or tells that the file is no image at all
 * (an eDoc, imported as it is).
 */
public abstract class Reader implements AutoCloseable {

    protected final String path;
    protected double dpiX;
    protected double dpiY;

    protected Reader(String path) {
        this.path = path;
    }

    public abstract void open() throws IOException;

    /** The file is imported as it is (an eDoc) instead of as images. */
    public abstract boolean isFile();

    /** The file holds one image. */
    public abstract boolean isSingleImage();

    /**
     * @param param read settings, or null for the reader's own
     * @param thumbnail the file's thumbnail instead of the image, where it has one
     * @return the image of that index, or null past the last one
     */
    public abstract BufferedImage getImage(int index, ImageReadParam param, boolean thumbnail) throws IOException;

    /** The horizontal resolution of the image read last; 0 when the file does not say. */
    public double getDpiX() {
        return dpiX;
    }

    public double getDpiY() {
        return dpiY;
    }

    /** The job's image import options may change the images this reader returns. */
    public abstract boolean applyImageImportOptions();

    /** The TIFF metadata of the image read last, when it came from a TIFF; else null. */
    public IIOMetadata getTifMetadata() {
        return null;
    }

    @Override
    public abstract void close();
}
