package com.miriria.tc.model.object;

public interface IPage extends INode {
    /** The side of the sheet a page was scanned from. */
    enum Side {
        Front, Back
    }

    String getFileName();

    boolean isEDoc();

    double getDpiX();

    double getDpiY();

    int getImageWidth();

    int getImageHeight();
}
