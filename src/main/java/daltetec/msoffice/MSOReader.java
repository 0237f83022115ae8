package daltetec.msoffice;

import com.miriria.tc.model.object.RasterizationImportOptions;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageReadParam;

import scanclient.util.FileType;
import scanclient.util.Reader;

/**
 * Would render office documents into page images. No office renderer is part of this
 * installation, so opening one fails and the file takes its source's failure path.
 */
public class MSOReader extends Reader {

    private final FileType fileType;

    public MSOReader(String path, FileType fileType, RasterizationImportOptions options) {
        super(path);
        this.fileType = fileType;
    }

    @Override
    public void open() throws IOException {
        throw new IOException(String.format("Cannot render %s (%s) as images: no office renderer is installed", path, fileType));
    }

    @Override
    public boolean isFile() {
        return false;
    }

    @Override
    public boolean isSingleImage() {
        return false;
    }

    @Override
    public BufferedImage getImage(int index, ImageReadParam param, boolean thumbnail) {
        return null;
    }

    @Override
    public boolean applyImageImportOptions() {
        return false;
    }

    @Override
    public void close() {
    }
}
