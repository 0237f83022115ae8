/*
 * Turns a list of files into batch pages, one file at a time, and reports each page to the
 * listeners through fireImageAppended. For each file a reader is chosen from the file type and job
 * settings: a PDF rasterizer, an office-document rasterizer, or the generic image reader. A reader
 * that presents the whole file yields a single electronic-document page that points at the file
 * itself. Otherwise images are pulled by index, run through image operations that can drop blank
 * pages, and saved as TIFFs under the output path. Callers set the file list and the output path
 * first; the public acquire consumes the list, and every listed file is cleaned up however the run
 * ends.
 */
package scanserver.importd.sources;

import com.miriria.importd.sources.DocumentSource;
import com.miriria.tc.model.object.ImageImportOptions;
import com.miriria.tc.model.object.RasterizationImportOptions;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.imageio.metadata.IIOMetadata;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.model.Batch;
import scanclient.model.FileImportOptions;
import scanclient.model.Job;
import scanclient.model.Page;
import scanclient.model.PageEDoc;
import scanclient.tc.model.objectimpl.TCContext;
import scanclient.util.FileType;
import scanclient.util.FileUtils;
import scanclient.util.ImageImportReader;
import scanclient.util.ImageUtils;
import scanclient.util.PDFReader;
import scanclient.util.Reader;

import daltetec.licensing.License;
import daltetec.model.release.ImageOutputUtils;
import daltetec.model.workflow.ProcessImpl;
import daltetec.msoffice.MSOReader;
import daltetec.scanning.BasePageProducer;
import daltetec.scanning.FileImportInfo;
import daltetec.scanning.ScanError;
import daltetec.scripting.ScriptExecutor;

public class ImportdFilePageProducer extends BasePageProducer {
    private static Logger logger = LogManager.getLogger(ImportdFilePageProducer.class);

    protected List<String> allowedExtensions;

    /**
     * Files waiting for the next acquire. A successful call sets this back to null, so a second
     * call without a new list returns NONE at once.
     */
    protected List<FileImportInfo> fileImportInfos = null;

    /**
     * Used as a plain string prefix for written image names, so it must end with a separator. It
     * is only needed when an image page is written, not for electronic-document pages.
     */
    protected String outputPath = null;

    public ImportdFilePageProducer(Batch batch, License license, DocumentSource docSource, TCContext tcctx, ScriptExecutor scriptExec,
                                   ProcessImpl proc)
    {
        super(batch, license);

        // This listener receives every page passed to fireImageAppended, along with its split
        // flags and properties.
        ImportdPageProducerListener ppl = new ImportdPageProducerListener(docSource, tcctx, scriptExec, proc);
        addPageProducerListener(ppl);
    }

    public void setAllowedExtensions(List<String> allowedExtensions) {
        this.allowedExtensions = allowedExtensions;
    }

    public void setFileImportInfos(List<FileImportInfo> fileImportInfos) {
        this.fileImportInfos = fileImportInfos;
    }

    public ScanError acquire(final int numOfPagesToAcquire) throws Exception {
        ScanError scanerr = acquire(numOfPagesToAcquire, this.fileImportInfos);
        // This line runs only if the call returned normally; when acquire throws, the list stays
        // set.
        this.fileImportInfos = null;
        return scanerr;
    }

    private ScanError acquire(final int numOfPagesToAcquire, List<FileImportInfo> files) throws Exception {

        setError(ScanError.NONE);

        // With nothing to import, the call returns before any listener call or cleanup.
        if (files == null || files.isEmpty()) {
            return ScanError.NONE;
        }

        if ( logger.isDebugEnabled() ) {
            logger.debug(String.format("Start importing %d files", files.size()));
        }

        Job job = this.batch.getJob();
        boolean eDocSupport = job.isSupportEDocs();
        boolean isDecryptionAllowed = job.isDecryptionAllowed();

        // Job options are read once per call, and missing ones fall back to their DEFAULT values.
        FileImportOptions fileImportOptions = job.getFileImportOptions();
        if (fileImportOptions == null) {
            fileImportOptions = FileImportOptions.DEFAULT;
        }

        ImageImportOptions imageImportOptions = job.getImageImportOptions();
        if (imageImportOptions == null) {
            imageImportOptions = ImageImportOptions.DEFAULT;
        }

        // The first failure is kept here so that it can be rethrown after the cleanup in the outer
        // finally.
        Exception exception = null;
        // The count covers the whole call, not each file. With a limit of 3, a 2-page file and
        // then a 5-page file give 2 pages and then 1, and the run stops. A limit of 0 or less
        // never equals the count, so every page is taken.
        int numOfAcquiredPages = 0;
        setError(ScanError.NONE);

        Iterator<FileImportInfo> iter = files.iterator();
        Reader reader = null;

        int fileNo = 1;
        try {
        while (iter.hasNext()) {
            FileImportInfo curFileII = iter.next();

            String originalFileName = curFileII.file.getName();
            String originalFilePath = curFileII.file.getAbsolutePath();
            String curFileExt = null;

            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Importing file %d/%d %s, fileType=%s, edoc=%s splitDoc=%s, splitFolder=%s", fileNo, files.size(), originalFilePath, curFileII.fileType, curFileII.eDoc, curFileII.splitDoc, curFileII.splitFolder));
            }

            fileNo += 1;
            boolean isEncrypted = false;
            // If the encryption check fails, it is logged and the file is treated as not
            // encrypted.
            try {
                isEncrypted = FileUtils.isEncryptedFile(curFileII.file, curFileII.fileType, curFileII.originalName);
            } catch (IOException ioe) {
                logger.warn("Failed to determine if file {} is encrypted", curFileII.file.getAbsolutePath(), ioe);
            }
            if ( logger.isDebugEnabled() ) {
                logger.debug(String.format("File %s encrypted=%s", originalFilePath, isEncrypted));
            }
            // The decrypted copy is read when it exists, but page names and source paths still
            // come from the original file.
            File fin = curFileII.decryptedFile != null ? curFileII.decryptedFile : curFileII.file;
            curFileExt = FileUtils.extractFileExtension(originalFileName);

            RasterizationImportOptions rasterizationOpts = job.getRasterizationImportOptions() == null ? RasterizationImportOptions.DEFAULT : job.getRasterizationImportOptions();

            // Rasterizing needs the job option, a file not flagged as an eDoc, and readable
            // content (not encrypted, or already decrypted). Anything else goes to the generic
            // image reader.
            if (curFileII.fileType == FileType.PDF && job.isPdfsAsImages() && !curFileII.eDoc && (!isEncrypted || curFileII.decryptedFile != null)) {
                reader = new PDFReader(fin.getCanonicalPath(), rasterizationOpts);
            } else if (FileType.isSupportedMSODocument(curFileII.fileType) && job.isMsoAsImages() && !curFileII.eDoc && (!isEncrypted || curFileII.decryptedFile != null)) {
                reader = new MSOReader(fin.getCanonicalPath(), curFileII.fileType, rasterizationOpts);
            } else {
                reader = new ImageImportReader(fin.getCanonicalPath(), curFileII.fileType, imageImportOptions, true);
            }

            boolean done = false;
            try {
                reader.open();
                boolean firstPage = true;
                int imageIndex = 0;
                // Image readers loop until getImage returns null. A whole-file reader enters the
                // loop only when the job supports eDocs, and then it produces one page. Without
                // that support, such a file yields no page at all.
                while (!reader.isFile() || (reader.isFile() && eDocSupport)) {
                    Page ipl;
                    if(reader.isFile()) {
                        PageEDoc edoc = new PageEDoc();
                        // An encrypted file is marked encrypted only if no decrypted copy exists.
                        edoc.setEncrypted( isEncrypted && curFileII.decryptedFile == null );
                        edoc.setSourceSize(fin.length());
                        ipl = edoc;
                    } else {
                        ipl = new Page();
                    }
                    ipl.setObfuscateImages(isObfuscateImages());
                    ipl.setFullImageExists();
                    ipl.setSourceName(curFileII.originalName);
                    ipl.setSourcePath(originalFilePath);
                    ipl.setFileType(curFileII.fileType);
                    ipl.setSide(null);

                    // Any one of the four conditions asks for a new document. For example, with
                    // create-documents-for-multi-docs set on a 3-page TIFF, only page 1 keeps
                    // splitDoc true after the firstPage check below.
                    boolean splitDoc = (fileImportOptions.isCreateDocumentsForMultiDocs() && !reader.isFile() && !reader.isSingleImage()) ||
                            (fileImportOptions.isCreateDocumentsForEDocs() && reader.isFile()) ||
                            fileImportOptions.isCreateDocumentsForEachFile() ||
                            curFileII.splitDoc;

                    // In effect the per-file splitFolder flag decides this, and the next lines
                    // limit it to the first page.
                    boolean splitFolder = (!reader.isFile() && !reader.isSingleImage() && curFileII.splitFolder) || curFileII.splitFolder;

                    splitDoc = splitDoc && firstPage;
                    splitFolder = splitFolder && firstPage;

                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("After applying fileImportOptions we have splitDoc=%s, splitFolder=%s", splitDoc, splitFolder));
                    }

                    if (reader.isFile()) {
                        // The page points at the source file, or its decrypted copy, in place, and
                        // no image is written.
                        ipl.setBaseFolderOverride(fin.getParentFile().getAbsolutePath() + File.separator);
                        ipl.setFileName(fin.getName());
                        done = true;
                    } else {
                        BufferedImage bImg = null;
                        FileType imgFileType = FileType.TIF;
                        try {
                            // A null image means the reader has no more pages. The loop ends
                            // without counting a page.
                            bImg = reader.getImage(imageIndex, null, false);

                            if (bImg == null) {
                                done = true;
                                break;
                            }

                            boolean imageWasConverted = false;

                            // The DPI is the mean of both axes, so 300 and 200 give 250. Zero or
                            // negative values fall back to DEFAULT_DPI. This value only feeds the
                            // image operations; the page keeps the reader's raw values.
                            double dpi = (reader.getDpiX() + reader.getDpiY()) / 2.0;
                            if(dpi <= 0) {
                                dpi = ImageOutputUtils.DEFAULT_DPI;
                            }

                            BufferedImage processedImg = applyImageOperations(bImg, null, ipl.getFileName(), dpi);

                            // firstPage stays true here, so the next page that is kept still opens
                            // the document or folder split. The dropped page is not counted.
                            if(processedImg == null) {
                                if ( logger.isDebugEnabled() ) {
                                    logger.debug( String.format( "ScanProfile [%s] blank page detection: Page %s will be ignored", scanProfile.getName(), ipl.getFileName() ) );
                                }
                                // Ignore this page and move on.
                                ++imageIndex;
                                continue;
                            }

                            if(processedImg != bImg) {
                                bImg = processedImg;
                            }

                            if (isWatermark()) {
                                watermark( bImg );
                            }

                            ipl.setDpiX( reader.getDpiX() );
                            ipl.setDpiY( reader.getDpiY() );

                            boolean hasOriginalMetadata = reader.getTifMetadata() != null;
                            // The reader's own TIFF metadata is kept when it has any; otherwise
                            // default metadata is built from the page DPI.
                            IIOMetadata metadata = !imageWasConverted && hasOriginalMetadata ? reader.getTifMetadata() : ImageUtils.createDefaultTifImageMetadata( bImg, ipl.getDpiX(), ipl.getDpiY() );

                            // The name uses a 1-based index, so index 0 of "scan.pdf" becomes
                            // "scan.pdf-1.tif".
                            String imageFileName = String.format("%s-%d.tif", fin.getName(), imageIndex + 1);
                            String imageFilePath = getOutputPath() + imageFileName;
                            File fout = new File(imageFilePath);

                            fout = FileUtils.uniqueFilename(fout);

                            ImageUtils.saveTiff( fout, bImg, (String) null, 1.f, metadata );
                            ipl.setBaseFolderOverride(fout.getParentFile().getAbsolutePath() + File.separator);
                            ipl.setFileName(fout.getName());
                            imgFileType = FileType.TIF;
                            ipl.setPageImage(bImg, imgFileType);
                        } catch(Exception e)
                        {
                            // A read or processing failure ends this file without counting the
                            // page. The later error check then stops the whole run.
                            setError(ScanError.EXCEPTION);
                            exception = e;
                            logger.error("Error importing files", e);
                            done = true;
                            break;
                        }

                        // Recognition runs only for image pages, and only if no error has been
                        // recorded.
                        if ( !done ) {
                            if(getError() != ScanError.NONE) {
                                break;
                            }
                            executeRecognitionOnPage( ipl );
                        }

                    }

                    firstPage = false;

                    // The page is counted before the listeners see it, so a page whose listener
                    // reports an error still counts.
                    ++numOfAcquiredPages;

                    obfuscateFileIfNeeded( new File( ipl.getFullPath() ) );

                    try {
                        // A listener error is recorded rather than thrown. The check below then
                        // ends this file, and the check after the reader is closed ends the run.
                        ScanError err = fireImageAppended(ipl, splitDoc, splitFolder, curFileII.properties, true, curFileII.statsItem);
                        if (err != ScanError.NONE) {
                            setError(err);
                        }
                    } catch (Exception e)
                    {
                        setError(ScanError.EXCEPTION);
                        exception = e;
                        done = true;
                        break;
                    }

                    // This stops after the requested count, after a whole-file page, or on any
                    // error.
                    if(numOfAcquiredPages == numOfPagesToAcquire || done || getError() != ScanError.NONE) {
                        break;
                    }

                    ++imageIndex;
                }
            } finally {
                // The reader is closed after every file, even when an exception escapes.
                reader.close();
                reader = null;
            }

            // Reaching the limit or an error ends the whole call. Remaining files are left unread
            // but are still cleaned up below.
            if(numOfAcquiredPages == numOfPagesToAcquire) {
                break;
            }

            if(getError() != ScanError.NONE) {
                break;
            }
        } // while
        } finally {
            // Cleanup extra temporary files
            for ( FileImportInfo fii : files ) {
                // Cleanup covers every listed file, including ones the loop never reached.
                fii.cleanup();
            }
        }

        if(exception != null) {
            // The caller sees the original failure as the cause, and getError still reports
            // EXCEPTION.
            throw new Exception(exception);
        }

        return getError();
    }

    protected String[] getWatermarkStrings() {
        return new String[] { "Demo" };
    }

    /**
     * Determine if images should be obfuscated based on the configured setting.
     */
    protected boolean isObfuscateImages() {
        return false;
    }

    /**
     * Obfuscates a single file (image or edoc).
     */
    protected void obfuscateFileIfNeeded(File f) {
        // No-op
    }

    public void setOutputPath(String outPath) {this.outputPath=outPath;}
    /**
     * This fails with a RuntimeException when setOutputPath was never called, but only once an
     * image page is being saved.
     */
    public String getOutputPath() {
        if (outputPath==null)
            throw new RuntimeException("Output path is null");
        return outputPath;
    }

}
