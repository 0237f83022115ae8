package scanclient.model;

import com.miriria.tc.model.object.IPage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.ArrayList;
import java.util.Set;
import java.util.function.Function;

import scanclient.model.annotations.Annotation;
import scanclient.model.index.RecognitionProfile;
import scanclient.util.FileType;

/**
 * A page: one image (or electronic document) file in the batch directory. Table Nodes, ntype 'P'.
 */
public class Page extends WNode {
    /** Finds a page's image file where {@link #getFullPath()} says. */
    public static final Function<Page, File> DEFAULT_FILE_PROVIDER = page -> new File(page.getFullPath());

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
    /** Where an imported page came from, and the MD5 of its file. */
    private transient String sourcePath;
    private transient String md5hash;
    private transient boolean fullImageExists;
    private transient boolean obfuscateImages;
    private transient IPage.Side side;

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

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public void setMd5hash(String md5hash) {
        this.md5hash = md5hash;
    }

    /** The page's full-size image file is in place. */
    public void setFullImageExists() {
        this.fullImageExists = true;
    }

    public void setObfuscateImages(boolean obfuscateImages) {
        this.obfuscateImages = obfuscateImages;
    }

    public void setSide(IPage.Side side) {
        this.side = side;
    }

    /**
     * Takes the size of the page's new image; the file type is the one it was saved as.
     */
    public void setPageImage(BufferedImage img, FileType fileType) {
        this.imageWidth = img.getWidth();
        this.imageHeight = img.getHeight();
        this.fileType = fileType;
    }

    /**
     * Runs the profiles' recognition on the page's image. No recognition engine is part of this
     * installation, so a page with profiles to run is refused.
     */
    public void executeRecognition(Collection<RecognitionProfile> profiles, List<BarcodeReaderConfiguration> readerSettings,
            Set<IPage.Side> sides, boolean scanTime, Function<Page, File> fileProvider) {
        if (profiles != null && !profiles.isEmpty()) {
            throw new UnsupportedOperationException("No recognition engine is installed for the profiles of page " + fileName);
        }
    }

    /**
     * A copy of the page alone (see {@link WNode#clone()}), with its own list of annotations.
     */
    @Override
    public Page clone() {
        try {
            Page copy = (Page) super.clone();
            copy.annotations = new ArrayList<>(annotations);
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
