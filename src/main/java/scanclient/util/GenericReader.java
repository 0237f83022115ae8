/*
 * Reads page images through ImageIO for the five image kinds; files of any other kind are reported
 * through isFile as documents to handle whole. open picks the first ImageIO reader that accepts
 * the stream and counts its images, and it must run before getImage. getImage reads one image with
 * its metadata, stores its resolution in the inherited dpiX and dpiY, and keeps the TIFF metadata
 * for getTifMetadata. close releases the reader and the stream and returns the object to the
 * not-opened state.
 */
package scanclient.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NodeList;

/**
 * Reads the images of TIFF, PNG, JPEG, GIF and BMP files through ImageIO; any other file is an
 * eDoc ({@link #isFile()}).
 */
public class GenericReader extends Reader {

    protected final FileType fileType;
    private final boolean applyImageImportOptions;
    private ImageInputStream in;
    private ImageReader reader;
    private int imageCount;
    /**
     * This is the metadata of the last full image read, and only for TIF. A thumbnail read leaves
     * it unchanged.
     */
    private IIOMetadata tifMetadata;

    public GenericReader(String path, FileType fileType, boolean applyImageImportOptions) {
        super(path);
        this.fileType = fileType;
        this.applyImageImportOptions = applyImageImportOptions;
    }

    static boolean isImageType(FileType type) {
        return type == FileType.TIF || type == FileType.PNG || type == FileType.JPG || type == FileType.GIF || type == FileType.BMP;
    }

    @Override
    public void open() throws IOException {
        if (!isImageType(fileType)) {
            return;
        }
        // Registers ImageIO plug-ins and turns off the disk cache, both before the stream is
        // created and readers are looked up.
        IIOManager.init();
        in = ImageIO.createImageInputStream(new File(path));
        if (in == null) {
            throw new IOException("Cannot open " + path);
        }
        Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
        if (!readers.hasNext()) {
            // close releases the stream that was just opened before the exception leaves.
            close();
            throw new IOException(String.format("No image reader for %s (%s)", path, fileType));
        }
        reader = readers.next();
        // The two false flags keep the stream seekable and the metadata read. Images can then be
        // read in any order, and dpi can find the resolution.
        reader.setInput(in, false, false);
        // allowSearch true lets the reader scan the whole file to count its pages.
        imageCount = reader.getNumImages(true);
    }

    @Override
    public boolean isFile() {
        // This is also true before open and after close, since the reader is null then.
        return reader == null;
    }

    @Override
    public boolean isSingleImage() {
        return imageCount == 1;
    }

    @Override
    public BufferedImage getImage(int index, ImageReadParam param, boolean thumbnail) throws IOException {
        // Returns null when open found no reader or the index is past the last image.
        if (reader == null || index >= imageCount) {
            return null;
        }
        // A thumbnail comes without metadata, so the resolution fields keep their previous values.
        if (thumbnail && reader.hasThumbnails(index)) {
            return reader.readThumbnail(index, 0);
        }
        IIOImage img = reader.readAll(index, param);
        IIOMetadata md = img.getMetadata();
        tifMetadata = fileType == FileType.TIF ? md : null;
        dpiX = dpi(md, "HorizontalPixelSize");
        dpiY = dpi(md, "VerticalPixelSize");
        return (BufferedImage) img.getRenderedImage();
    }

    /**
     * The resolution from the standard metadata (millimetres per pixel), 0 when it is not there.
     */
    private static double dpi(IIOMetadata md, String element) {
        if (md == null || !md.isStandardMetadataFormatSupported()) {
            return 0;
        }
        IIOMetadataNode root = (IIOMetadataNode) md.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
        NodeList nodes = root.getElementsByTagName(element);
        if (nodes.getLength() == 0) {
            return 0;
        }
        double mmPerPixel = Double.parseDouble(((IIOMetadataNode) nodes.item(0)).getAttribute("value"));
        // This converts millimetres per pixel to dots per inch, rounded to two decimals. For
        // example, 0.084666 mm gives 25.4 / 0.084666, about 300.0, and 0 or less gives 0.
        return mmPerPixel > 0 ? Math.round(25.4 / mmPerPixel * 100) / 100.0 : 0;
    }

    @Override
    public boolean applyImageImportOptions() {
        return applyImageImportOptions;
    }

    @Override
    public IIOMetadata getTifMetadata() {
        return tifMetadata;
    }

    @Override
    public void close() {
        if (reader != null) {
            reader.dispose();
            reader = null;
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException ex) {
                // nothing left to do
            }
            in = null;
        }
    }
}
