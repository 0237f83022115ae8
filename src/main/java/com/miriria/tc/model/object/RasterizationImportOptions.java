package com.miriria.tc.model.object;

import java.io.Serializable;

/**
 * How a job turns PDF and office files into page images: the resolution they are rendered at.
 */
public class RasterizationImportOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final RasterizationImportOptions DEFAULT = new RasterizationImportOptions();

    private int dpi = 200;

    public int getDpi() {
        return dpi;
    }
}
