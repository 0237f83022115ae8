package com.miriria.tc.model.object;

public interface IPage extends INode {
    String getFileName();

    boolean isEDoc();

    double getDpiX();

    double getDpiY();

    int getImageWidth();

    int getImageHeight();
}
