package com.miriria.tc.model.object;

import java.io.Serializable;

/**
 * How a job imports image files: the colour mode the pages are converted to and the highest
 * resolution they keep. {@link #DEFAULT} keeps images as they are.
 */
public class ImageImportOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum ImagesMode {
        /** Kept as read. */
        Original,
        BlackAndWhite,
        Grayscale,
        Color
    }

    public static final ImageImportOptions DEFAULT = new ImageImportOptions();

    private ImagesMode imagesMode = ImagesMode.Original;
    private boolean binaryDithering;
    /** Pages of a higher resolution are scaled down to this one; 0 keeps every resolution. */
    private int maxDpi;

    public ImagesMode getImagesMode() {
        return imagesMode;
    }

    public boolean isBinaryDithering() {
        return binaryDithering;
    }

    public int getMaxDpi() {
        return maxDpi;
    }
}
