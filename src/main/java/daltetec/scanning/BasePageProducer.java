package daltetec.scanning;

import com.miriria.tc.model.object.BarcodeType;
import com.miriria.tc.model.object.IPage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scanclient.model.Batch;
import scanclient.model.Page;
import scanclient.model.ScanProfile;
import scanclient.model.index.BarcodeRecognitionProfile;
import scanclient.model.index.RecognitionProfile;
import scanclient.util.ImageUtils;

import daltetec.licensing.License;
import daltetec.licensing.LicenseAttribute;

/**
 * Base of the producers of a batch's pages: holds the batch, the scan profile and the licence,
 * and hands every page produced to its listeners. Without a licence, or with a demo licence, the
 * page images carry a watermark ({@link #getWatermarkStrings()}).
 */
public abstract class BasePageProducer {

    protected final Batch batch;

    protected ScanProfile scanProfile;

    private final License license;

    private final List<PageProducerListener> listeners = new ArrayList<>();

    private ScanError error = ScanError.NONE;

    private boolean applyBatchSeparations = true;

    private final Set<BarcodeType> scanTimeBarcodeTypes = new HashSet<>();

    protected BasePageProducer(Batch batch, License license) {
        this.batch = batch;
        this.license = license;
    }

    public void addPageProducerListener(PageProducerListener listener) {
        listeners.add(listener);
    }

    public void setScanProfile(ScanProfile scanProfile) {
        this.scanProfile = scanProfile;
    }

    /**
     * @param applyBatchSeparations the job's separation places the pages (default), or only the
     *            split flags of the files
     */
    public void setApplyBatchSeparations(boolean applyBatchSeparations) {
        this.applyBatchSeparations = applyBatchSeparations;
    }

    /**
     * Codes of these types are looked for on every page produced (null adds none).
     */
    public void addScanTimeBarcodeDetection(Set<BarcodeType> types) {
        if (types != null) {
            scanTimeBarcodeTypes.addAll(types);
        }
    }

    public ScanError getError() {
        return error;
    }

    public void setError(ScanError error) {
        this.error = error;
    }

    /**
     * @return the image after the scan profile's operations; null when the profile drops it as
     *         blank; the image itself without a profile
     */
    protected BufferedImage applyImageOperations(BufferedImage img, IPage.Side side, String fileName, double dpi) {
        return scanProfile == null ? img : scanProfile.applyImageOperations(img, side, fileName, dpi);
    }

    /**
     * Images are watermarked when there is no licence or a demo licence.
     */
    protected boolean isWatermark() {
        return license == null || (Boolean) license.getAttribute(LicenseAttribute.DEMO_LICENSE, false);
    }

    protected void watermark(BufferedImage img) {
        ImageUtils.watermark(img, getWatermarkStrings());
    }

    protected abstract String[] getWatermarkStrings();

    protected abstract boolean isObfuscateImages();

    protected abstract void obfuscateFileIfNeeded(File f);

    /**
     * Looks for the scan-time codes on the page.
     */
    protected void executeRecognitionOnPage(Page page) {
        if (scanTimeBarcodeTypes.isEmpty()) {
            return;
        }
        BarcodeRecognitionProfile profile = new BarcodeRecognitionProfile();
        profile.setTypes(scanTimeBarcodeTypes);
        List<RecognitionProfile> profiles = Collections.singletonList(profile);
        page.executeRecognition(profiles, batch.getBarcodeReaderSettings(), batch.getBarcodeDetectionSides(), true, Page.DEFAULT_FILE_PROVIDER);
    }

    /**
     * Hands the page to every listener, until one answers other than NONE.
     *
     * @param callScripts the job script's page hooks run for the page
     */
    protected ScanError fireImageAppended(Page page, boolean splitDoc, boolean splitFolder, Map<String, String> properties,
            boolean callScripts, Object statsItem) throws Exception {
        for (PageProducerListener l : listeners) {
            ScanError err = l.imageAppended(batch, page, splitDoc, splitFolder, properties, callScripts, applyBatchSeparations, statsItem);
            if (err != ScanError.NONE) {
                return err;
            }
        }
        return ScanError.NONE;
    }
}
