package scanclient.util;

import com.miriria.tc.model.object.ImageImportOptions;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageReadParam;
import javax.imageio.metadata.IIOMetadata;

/**
 * A {@link GenericReader} that applies the job's image import options to the images it returns:
 * their colour mode, and their size when they exceed the highest resolution.
 */
public class ImageImportReader extends GenericReader {

    private final ImageImportOptions options;
    private boolean converted;

    public ImageImportReader(String path, FileType fileType, ImageImportOptions options, boolean applyImageImportOptions) {
        super(path, fileType, applyImageImportOptions);
        this.options = options;
    }

    @Override
    public BufferedImage getImage(int index, ImageReadParam param, boolean thumbnail) throws IOException {
        BufferedImage img = super.getImage(index, param, thumbnail);
        converted = false;
        if (img == null || !applyImageImportOptions() || options == null || options == ImageImportOptions.DEFAULT) {
            return img;
        }
        BufferedImage out = ImageUtils.convertColorModeIfRequired(img, options.getImagesMode(), options.isBinaryDithering());
        float scale = ImageUtils.getImageSizeConversionRatio(img.getWidth(), img.getHeight(), dpiX, dpiY, options);
        if (scale < 1f) {
            out = ImageUtils.scaleWithAffineTransform(out, (int) (scale * Math.max(img.getWidth(), img.getHeight())), true, false);
        }
        if (scale != 1) {
            dpiX *= scale;
            dpiY *= scale;
        }
        converted = out != img;
        return out;
    }

    /** The TIFF metadata describes the image as read, so none is given for a converted one. */
    @Override
    public IIOMetadata getTifMetadata() {
        return converted ? null : super.getTifMetadata();
    }
}
