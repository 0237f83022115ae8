package scanclient.model;

import java.io.File;
import java.util.List;
import java.util.ArrayList;

import scanclient.model.annotations.Annotation;
import scanclient.util.FileType;

/**
 * A page: one image (or electronic document) file in the batch directory. Table Nodes, ntype 'P'.
 */
public class Page extends WNode {
    private String fileName;
    private String sourceName;
    private double dpiX;
    private double dpiY;
    private int imageWidth;
    private int imageHeight;
    private List<Annotation> annotations = new ArrayList<>();
    /** Directory of the file while it is not yet in the batch directory (e.g. an import). */
    private transient String baseFolderOverride;
    /** Detected type of the file, cleared when the image changes. */
    private transient FileType fileType;

    public Page() {
    }

    @Override
    protected String getNodeType() {
        return "P";
    }

    public boolean isEDoc() {
        return false;
    }

    private boolean getEdocFlag() {
        return isEDoc();
    }

    private void setEdocFlag(boolean edoc) {
        // derived from the class
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setBaseFolderOverride(String baseFolderOverride) {
        this.baseFolderOverride = baseFolderOverride;
    }

    /**
     * The path of the page's file: in the override folder when set, else in the batch directory.
     */
    public String getFullPath() {
        if (baseFolderOverride != null) {
            return new File(baseFolderOverride, fileName).getPath();
        }
        return new File(BatchPersistConst.getBatchDir(getBatch().getId()), fileName).getPath();
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public double getDpiX() {
        return dpiX;
    }

    public void setDpiX(double dpiX) {
        this.dpiX = dpiX;
    }

    public double getDpiY() {
        return dpiY;
    }

    public void setDpiY(double dpiY) {
        this.dpiY = dpiY;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public List<Annotation> getAnnotations() {
        return annotations;
    }

    private void setAnnotations(List<Annotation> annotations) {
        this.annotations = annotations;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }
}
