/*
 * Reads a PDF page by page as images. open loads the document and a renderer, getImage renders one
 * zero-based page at the options' DPI, and close releases the document. open must come first,
 * since the other methods use doc.
 */
package scanclient.util;

import com.miriria.tc.model.object.RasterizationImportOptions;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageReadParam;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Renders the pages of a PDF into images (pdfbox) at the resolution of the rasterization options.
 */
public class PDFReader extends Reader {

    private final RasterizationImportOptions options;
    private PDDocument doc;
    private PDFRenderer renderer;

    public PDFReader(String path, RasterizationImportOptions options) {
        super(path);
        this.options = options;
    }

    @Override
    public void open() throws IOException {
        doc = PDDocument.load(new File(path));
        renderer = new PDFRenderer(doc);
    }

    @Override
    public boolean isFile() {
        // A PDF is imported as rendered page images, never as the file itself.
        return false;
    }

    @Override
    public boolean isSingleImage() {
        return doc.getNumberOfPages() == 1;
    }

    @Override
    public BufferedImage getImage(int index, ImageReadParam param, boolean thumbnail) throws IOException {
        if (index >= doc.getNumberOfPages()) {
            return null;
        }
        // The rendered resolution is known exactly, so getDpiX and getDpiY report the options' DPI
        // for each page. param and thumbnail are ignored.
        dpiX = dpiY = options.getDpi();
        return renderer.renderImageWithDPI(index, options.getDpi(), ImageType.RGB);
    }

    @Override
    public boolean applyImageImportOptions() {
        return true;
    }

    @Override
    public void close() {
        if (doc != null) {
            try {
                doc.close();
            } catch (IOException ex) {
                // nothing left to do
            }
            // Clearing doc makes a second close do nothing.
            doc = null;
        }
    }
}
