package scanclient.model;

import com.miriria.tc.model.object.IPage;

import java.awt.image.BufferedImage;

/**
 * A scan profile of the desktop client: the image operations applied to scanned pages.
 */
public class ScanProfile {

    private String name;

    public String getName() {
        return name;
    }

    /**
     * @return the image after the profile's operations, null when it is to be dropped as blank; a
     *         profile here has no operations, so the image itself
     */
    public BufferedImage applyImageOperations(BufferedImage img, IPage.Side side, String fileName, double dpi) {
        return img;
    }
}
