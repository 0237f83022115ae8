/*
 * Exports the pages of a released batch, folder or document to an output directory as image or PDF
 * files, and records which files were written. configure must run first, because it stores the log
 * that every later step uses. release reads and checks the release parameters from the context. It
 * then calls releaseNode once per document at DOCUMENT level, or once for the whole item at other
 * levels. releaseNode goes through exportPagesToFileSystem, which writes e-doc pages first and
 * then image pages through releasePages; releasePages hands them to ImageOutputUtils or
 * ReleaseDispatcher depending on the format. The resulting files, keyed by node id, are then
 * published as shared objects on the context.
 */
package scanserver.released.dests;

import com.miriria.tc.model.object.IBatch;
import com.miriria.tc.model.object.IDocument;
import com.miriria.tc.model.object.IFolder;
import com.miriria.tc.model.object.INode;
import com.miriria.tc.model.object.IPage;
import com.miriria.tc.model.object.NuanceOcrConfig;
import com.miriria.tc.model.object.OcrConfig;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import scanclient.comm.ConfigConst;
import scanclient.model.Document;
import scanclient.model.Page;
import scanclient.model.annotations.Annotation;
import scanclient.model.annotations.ImageAnnotation;
import scanclient.model.annotations.RectangleAnnotation;
import scanclient.tc.model.JaxbUtil;
import scanclient.tc.model.objectimpl.TCPage;
import scanclient.util.FileUtils;
import scanclient.util.ImageUtils;
import scanclient.util.NativeUtils;
import scanclient.util.ObjUtils;
import scanclient.util.StringUtils;

import daltetec.branding.Brand;
import daltetec.model.ImageChoice;
import daltetec.model.release.ImageOutputUtils;
import daltetec.model.release.ImagesReleaseCommon;
import daltetec.model.release.PageInfoImpl;
import daltetec.util.Locks;
import daltetec.util.SafeMethods;

import scanserver.released.ReleaseContextImpl;
import scanserver.released.ReleaseDaemon;
import scanserver.released.ReleaseDispatcher;
import scanserver.released.rdpi.ConfigurationException;
import scanserver.released.rdpi.LifecycleException;
import scanserver.released.rdpi.ReleaseContext;
import scanserver.released.rdpi.ReleaseDestinationConfiguration;
import scanserver.released.rdpi.ReleaseException;
import scanserver.released.rdpi.ReleaseLog;

/**
 * Release destination with no resources of its own: start and stop do nothing, and every release
 * call reads its settings afresh from the context it is given.
 */
public class ImagesRelease extends AbstractReleaseDestination {

    // Instance vars
    //

    private ReleaseLog LOG;
    /**
     * Defaults to 1 when MaxConcurrentThreads is absent or empty; configure replaces it only with
     * a positive parsed value, and getMaxConcurrentThreads reports it.
     */
    private int maxThreads = 1;



    // Interface to implement
    //
    
    @Override
    public void configure(ReleaseDestinationConfiguration configuration, ReleaseLog log) throws ConfigurationException {
        // Stored for the whole instance; release and all helpers log through it, so a release run
        // before configure would fail at the first log call.
        this.LOG = log;
        
        String intStr = configuration.getParameter("MaxConcurrentThreads");
        // Example: "4" sets four threads, while "0" or "-2" is rejected. "abc" fails to parse and
        // is wrapped in a ConfigurationException; the rejection thrown inside the try is not
        // caught by the NumberFormatException handler.
        if (intStr != null && !intStr.equals("")) {
            try {
                int threads = Integer.parseInt(intStr);
                if (threads <= 0) {
                    throw new ConfigurationException("Invalid value for parameter MaxConcurrentThreads: " + threads);
                }
                maxThreads = threads;
            } catch (NumberFormatException ex) {
                throw new ConfigurationException("Could not parse value for parameter MaxConcurrentThreads", ex);
            }
        }
    }
    
    /**
     * Reports the value set by configure, or 1 if configure found no MaxConcurrentThreads value.
     */
    @Override
    public int getMaxConcurrentThreads() {
        return maxThreads;
    }

    
    @Override
    public void start() throws LifecycleException {
    }

    @Override
    public void stop() throws LifecycleException {
    }
    
    

    /**
     * Parameters are read and validated before any page is touched, so a configuration error fails
     * the release without writing anything. Files written by one node are published only after
     * every node has exported successfully.
     */
    @Override
    public void release(ReleaseContext context) throws ReleaseException {
        
        // Check OutputDirectory
        String outputFolder = context.getReleaseParameter("OutputDirectory");
        // Only a null value is rejected here; any other value becomes a File and is created if it
        // does not exist yet.
        if(outputFolder == null)
            throw new ReleaseException("No value for parameter OutputDirectory");

        File outputDir;
        try {
            outputDir = new File(outputFolder);
            // mkdirs is tried only when the directory is missing; a false return fails the release
            // with the path in the message.
            if(!outputDir.exists() && !outputDir.mkdirs())
                throw new ReleaseException("Failed to create output directory " + outputDir);
        } catch (SecurityException ex) {
            throw new ReleaseException("Error while checking / creating output directory " + outputFolder, ex);
        }

        // Get the ImageFormat
        ImageOutputUtils.ImageFormat format = null;
        try {
            // The value must match an ImageFormat constant name exactly, since enum valueOf is
            // case-sensitive.
            format = ImageOutputUtils.ImageFormat.valueOf(context.getReleaseParameter("ImageFormat"));
        } catch (IllegalArgumentException ex) {
            throw new ConfigurationException("Invalid value specified for parameter ImageFormat", ex);
        }
        
        // The PDFplusTEXT_TESSERACT name still parses, but it is refused here before any file is
        // written.
        if (format == ImageOutputUtils.ImageFormat.PDFplusTEXT_TESSERACT) {
            throw new ReleaseException(String.format(
                    "Image format '%s' is no longer supported",
                    ImageOutputUtils.ImageFormat.PDFplusTEXT_TESSERACT.toString()));
        }
        
        // Get Nuance OCR config if it's a Nuance format
        OcrConfig ocrConfig = null;
        // OCR settings are decoded only for the two PDFplusTEXT_NUANCE formats; for every other
        // format, and for a missing or empty OcrSettings value, ocrConfig stays null.
        if (format == ImageOutputUtils.ImageFormat.PDFplusTEXT_NUANCE || format == ImageOutputUtils.ImageFormat.PDFplusTEXTPDFA_NUANCE) {
            String ocrConfigStr = context.getReleaseParameter("OcrSettings");
            if (ocrConfigStr != null && !ocrConfigStr.isEmpty()) {
                try {
                    ocrConfig = ImagesReleaseCommon.decodeOcrConfig(ocrConfigStr);
                } catch (Exception ex) {
                    throw new ConfigurationException("Invalid OCR configuration", ex);
                }
            } else {
                ocrConfig = null;
            }
        }

        // Get OCR error max. percentage
        int maxErrorPerc = 0;
        // Any parse failure, including a missing value, falls back to 0 with a warning instead of
        // failing the release.
        String maxErrorPercStr = context.getReleaseParameter("OcrMaxErrorPercentage");
        try {
            maxErrorPerc = Integer.parseInt(maxErrorPercStr);
        } catch (Exception ex) {
            LOG.warn(String.format("Invalid value [%s] for parameter %s. Will use default value %d",
                    maxErrorPercStr, "OcrMaxErrorPercentage", 0));
            maxErrorPerc = 0;
        }

        // Get the others
        ImageOutputUtils.TifCompression bwCompr = null;
        try {
            // Unlike AnnotationsOutput, both compression settings have no default: each value must
            // name a TifCompression constant.
            bwCompr = ImageOutputUtils.TifCompression.valueOf(context.getReleaseParameter("BinaryCompression"));
        } catch (IllegalArgumentException ex) {
            throw new ConfigurationException("Invalid value specified for parameter BinaryCompression", ex);
        }

        ImageOutputUtils.TifCompression clrCompr = null;
        ImageOutputUtils.AnnotationsOutput annOutput = null;
        
        try{
            clrCompr = ImageOutputUtils.TifCompression.valueOf(context.getReleaseParameter("ColorCompression"));
        } catch (IllegalArgumentException ex) {
            throw new ConfigurationException("Invalid value specified for parameter ColorCompression", ex);
        }

        try {
            // The default is assigned first, so a missing AnnotationsOutput keeps
            // ImagesReleaseCommon.DEF_ANNOTATIONS, while a present but unknown name fails.
            annOutput = ImagesReleaseCommon.DEF_ANNOTATIONS;
            String annParam = context.getReleaseParameter("AnnotationsOutput");
            if (annParam != null)
                annOutput = ImageOutputUtils.AnnotationsOutput.valueOf(annParam);
        } catch (IllegalArgumentException ex) {
            throw new ConfigurationException("Invalid value specified for parameter AnnotationsOutput", ex);
        }
        
        // When true, releasePages also writes an _annotations.xml file next to each output file it
        // produces.
        boolean annFiles = false;
        String annFilesParam = context.getReleaseParameter("AnnotationsFiles");
        if (annFilesParam != null)
            annFiles = getBooleanFromString(annFilesParam);
        
        // Converts a percentage to a fraction; for example 85 becomes 0.85f.
        float jpegQuality = Integer.parseInt(context.getReleaseParameter("JPegQuality")) / 100.0f;
        // When true, exportPagesToFileSystem drops the first page of every document, not only the
        // first page of the item.
        boolean skipFirst = getBooleanFromString(context.getReleaseParameter("SkipFirstPage"));
        
        boolean binaryOnly = false;
        boolean binaryDithering = false;
        String imageConversionParam = context.getReleaseParameter("ImageConversion");
        
        // Any other value, including null, leaves both flags false. Dithering is only ever set
        // together with binaryOnly.
        if ("BINARY_NO_DITHERING".equals(imageConversionParam)) {
            binaryOnly = true;
        } else if ("BINARY_WITH_DITHERING".equals(imageConversionParam)) {
            binaryOnly = true;
            binaryDithering = true;
        }
        
        // Only has an effect in multipage mode with the plain PDF or PDF/A formats, where e-doc
        // pages are then passed to releasePages together with the image pages.
        boolean mergePdfFiles = getBooleanFromString(context.getReleaseParameter("MergePdfs"));
        
        String outputFilename = context.getReleaseParameter("OutputFilename");
        if (outputFilename == null || outputFilename.equals("")) {
            // Default name pattern. The ${...} parts are resolved per node by
            // context.evaluateExpression in getOutputFile, which also appends the extension.
            outputFilename = "${ID}-${PageAbsoluteIndex}";
        }
        String duplicateActionParam = context.getReleaseParameter("DuplicateAction");
        ImagesReleaseCommon.DuplicateAction duplicateAction = ImagesReleaseCommon.DEF_DUPLICATE_ACTION;
        if(duplicateActionParam != null && !duplicateActionParam.isEmpty()) {
            // An unknown name makes valueOf throw IllegalArgumentException, which leaves release
            // as it is.
            duplicateAction = ImagesReleaseCommon.DuplicateAction.valueOf(duplicateActionParam);
        }
        LOG.debug("duplicateAction: " + duplicateAction.name());
        
        String annotConfigStr = context.getReleaseParameter("AutoAnnotateSettings");
        // Null when no auto-annotation is configured; releasePages then adds no generated
        // annotation to the pages.
        ImagesReleaseCommon.AutoAnnotateConfig autoAnnotConfig = (annotConfigStr != null && !annotConfigStr.isEmpty()) ? ImagesReleaseCommon.decodeAutoAnnotateConfig(annotConfigStr) : null;
        
        INode item = context.getReleaseItem();
        
        
        // Keyed by node id. At DOCUMENT level the keys are document ids; otherwise the key is the
        // item id, plus one entry per page id in page-level runs.
        Map<Long,List<File>> outputFiles = new HashMap<Long,List<File>>();
        File firstFile = null;
        // The default is overwritten straight away; any failure of valueOf, including a null
        // parameter, becomes a ConfigurationException.
        ImagesReleaseCommon.Level runLevel = ImagesReleaseCommon.DEF_LEVEL;
        try {
            runLevel = ImagesReleaseCommon.Level.valueOf(context.getReleaseParameter("Level"));
        } catch (Exception ex) {
            throw new ConfigurationException("Invalid value specified for parameter Level", ex);
        }
        
        LOG.debug(String.format(
                "Starting images export for %s id=%d, of batchId=%s. runLevel=%s, format=%s, bwCompression=%s, clrCompression=%s, annotationsOutput=%s, annotationsFiles=%s, jpegQuality=%f, binaryOnly=%s, binaryDithering=%s, skipFirst=%s, mergePdfFiles=%s",
                item.getTypeName(), item.getId(), item.getBatch().getId(), runLevel.name(), format, bwCompr, clrCompr, annOutput, annFiles, jpegQuality, binaryOnly, binaryDithering, skipFirst, mergePdfFiles));
        
        
        // Run on all Documents
        //
        if ((item instanceof IBatch || item instanceof IFolder) && runLevel == ImagesReleaseCommon.Level.DOCUMENT) {
            
            boolean multiPage = true; // docs are always exported as multipage
            
            // Each Document is released on its own, so that each one gets its own output file
            List<IDocument> docs = item.getDocuments();
            // A ReleaseException from one document ends the loop and the release. Files already
            // written for earlier documents are not removed by this method.
            for (int i = 0; i < docs.size(); i++) {
                IDocument d = docs.get(i);
                
                LOG.debug(String.format("Exporting images for document %d/%d id=%d", i + 1, docs.size(), d.getId()));
                                
                Map<IPage, File> filesMap = releaseNode(d, multiPage, context, outputDir, outputFilename, format, bwCompr, clrCompr, annOutput, annFiles, jpegQuality, binaryOnly, binaryDithering, autoAnnotConfig, ocrConfig, maxErrorPerc, skipFirst, mergePdfFiles, duplicateAction);
                
                // The TreeSet collapses duplicates and sorts by path. Example: three pages of a
                // multipage document all map to the same file, so the list holds that one file
                // plus any e-doc files that were kept.
                TreeSet<File> filesSet = new TreeSet<File>();
                filesMap.entrySet().forEach((entry) -> {
                    filesSet.add(entry.getValue());
                });
                List<File> files = new ArrayList<File>(filesSet);

                if (!files.isEmpty()) {
                    // firstFile comes from the first document that produced any file; later
                    // documents do not replace it.
                    if(firstFile == null) {
                        firstFile = files.get(0);
                    }
                    
                    outputFiles.put(d.getId(), files);
                }
            }
        } else {
            // This branch handles a batch or folder at any level other than DOCUMENT, and a
            // document at every level.
            if (!(item instanceof IBatch) && !(item instanceof IFolder) && !(item instanceof IDocument)) {
                throw new ReleaseException("Unsupported ReleaseItem sub-class: " + item.getClass().getName());
            }

            LOG.debug(String.format("Exporting images at level=%s", item.getTypeName()));

            // Only PAGE level writes one file per page; every other level writes a single
            // multipage file for the whole item.
            boolean multiPage = runLevel != ImagesReleaseCommon.Level.PAGE;
            Map<IPage, File> filesMap = releaseNode(item, multiPage, context, outputDir, outputFilename, format, bwCompr, clrCompr, annOutput, annFiles, jpegQuality, binaryOnly, binaryDithering, autoAnnotConfig, ocrConfig, maxErrorPerc, skipFirst, mergePdfFiles, duplicateAction);
            
            TreeSet<File> filesSet = new TreeSet<File>();
            filesMap.entrySet().forEach((entry) -> {
                filesSet.add(entry.getValue());
                // In page mode each page also gets its own one-file entry under its page id. The
                // item-wide entry with all files is added below as well.
                if(!multiPage) {
                    List<File> pFiles = new ArrayList<File>();
                    pFiles.add(entry.getValue());
                    outputFiles.put(entry.getKey().getId(), pFiles);
                }
            });
            List<File> files = new ArrayList<File>(filesSet);
            if(!files.isEmpty()) {
                // Sorting makes this the lexicographically first path among the item's files.
                firstFile = files.get(0);
                outputFiles.put(item.getId(), files);
            }
        }
        
        // Publish the first output file and all generated files as shared objects
        if(!outputFiles.isEmpty()) {
            // Nothing is published when no file was written, for example when every file was
            // skipped as a duplicate.
            if(firstFile != null) {
                context.setSharedObject("ImageOutputPath", firstFile.getAbsolutePath());
                LOG.debug(String.format("Saved %s: %s", "ImageOutputPath", firstFile.getAbsolutePath()));
            }
            // The cast relies on HashMap being Serializable; the stored values are ArrayLists of
            // File.
            context.setSharedObject("GeneratedFiles", (Serializable)outputFiles);
            // Published so that consumers can tell whether the GeneratedFiles keys are document,
            // item or page ids.
            context.setSharedObject("RunLevel", runLevel);
            if(LOG.isDebugEnabled()) {
                LOG.debug(String.format("Saved %s: %s", "GeneratedFiles", outputFiles));
            }
        }

    }
    
    
    // Internal methods
    //
    
    private Map<IPage,File>  releaseNode(INode node, boolean multiPage, ReleaseContext context, File outputDir, String outputFilename, ImageOutputUtils.ImageFormat format, ImageOutputUtils.TifCompression bwCompr, ImageOutputUtils.TifCompression clrCompr, ImageOutputUtils.AnnotationsOutput annOutput, boolean annFiles, float jpegQuality, boolean binaryOnly, boolean binaryDithering, ImagesReleaseCommon.AutoAnnotateConfig autoAnnotConfig, OcrConfig ocrConfig, int maxErrorPerc, boolean skipFirst, boolean mergePdfFiles, ImagesReleaseCommon.DuplicateAction duplicateAction) throws ReleaseException {
        // Times the export and records one statistics entry per distinct output file, holding its
        // absolute path and size. All entries of one node share the same start and end. Any
        // exception, a ReleaseException included, is wrapped in a message naming the node's id,
        // index, name and page count.
        try{
            Date start = new Date();

            Map<IPage,File> filesMap = exportPagesToFileSystem(node, multiPage, context, outputDir, outputFilename, format, bwCompr, clrCompr, annOutput, annFiles, jpegQuality, binaryOnly, binaryDithering, autoAnnotConfig, ocrConfig, maxErrorPerc, skipFirst, mergePdfFiles,  duplicateAction);

            Date end = new Date();

            TreeSet<File> filesSet = new TreeSet<File>();
            filesMap.entrySet().forEach((entry) -> {
                filesSet.add(entry.getValue());
            });
            List<File> files = new ArrayList<File>(filesSet);

            for (File outputFile : files) {
                List<String> strItems = new ArrayList<String>();
                List<Long> intItems = new ArrayList<Long>();

                strItems.add(outputFile.getAbsolutePath());
                // Read after writing, so it is the final size in bytes; File.length returns 0 for
                // a path that does not exist.
                intItems.add(outputFile.length());
                context.addStatisticalRecord(start, end, strItems, intItems);
            }
            
            return filesMap;
            
        } catch (Exception ex) {
            throw new ReleaseException(String.format(
                    "Failed to export Node (id=%d, index=%d, name=%s, pageCount=%d)",
                    node.getId(), node.getNodeIndex(), node.getName(), node.getPageCount()), ex);
        }
    }

    /**
     * @return the PDF Producer
     */
    private String getPdfProducer() {
        // Produces "<product name> v<version>" from the brand string and the client version
        // constant.
        return String.format("%s v%s",
                Brand.getInstance().getString(Brand.PRODUCT_NAME),
                ConfigConst.VERSION);
    }
    
    /**
     * Resolves the name pattern for the node, cleans it for the file system, appends the extension
     * and applies the duplicate policy. Returns null only when an existing file must be skipped,
     * so every caller checks for null before writing.
     */
    private File getOutputFile(File baseDir, String filename, String ext, ReleaseContext context, INode node, Page p, ImagesReleaseCommon.DuplicateAction duplicateAction) throws ReleaseException{
        // For e-doc pages, ext is appended directly without a dot. For image output it is joined
        // with a dot, e.g. "12-3" with "pdf" gives "12-3.pdf".
        boolean isEDoc = (p != null && p.isEDoc()); //i.e. page contains an e-doc such as text, xls, doc, pdf 

        // If "filename" does not contain any expression, evaluateExpression does not alter it
        Object obj = context.evaluateExpression(filename, node);
        // A null result keeps the unevaluated pattern as the file name.
        if(obj != null) {
            filename = obj.toString();
        }

        // toglie caratteri non validi da path di file (cioè car. non validi per filesystem correnti)
        filename = NativeUtils.replaceInvalidPathnameChars(2, filename, "_");
        
        if(ext != null && !ext.isEmpty()) {
            if(isEDoc) {
                filename = filename + ext;
            } else {
                filename = filename + "." + ext;
            }
        }
        
        // The folder to create is taken from dataFile rather than baseDir, so a name that still
        // contains a subpath after cleaning gets its folder created below.
        File dataFile = new File(baseDir, filename);
        boolean dataDileExists = dataFile.exists();
        
        // The policy applies only when the file already exists. Any action other than the three
        // handled below falls through and returns the same path, so the caller writes over the
        // existing file.
        if(dataDileExists) {
            if(duplicateAction == ImagesReleaseCommon.DuplicateAction.ERROR_AND_FAIL) {
                String errorMessage = String.format("File already exists in output folder and the configured action, for this case, is set to 'Send Task to Error'. Aborting the export of the file '%s' and intentionally producing an export ERROR.", dataFile.getAbsolutePath());
                LOG.error(errorMessage);
                throw new ReleaseException(errorMessage);
            }
            if(duplicateAction == ImagesReleaseCommon.DuplicateAction.SKIP_AND_LOG) {
                String infoMessage = String.format("File already exists in output folder and the configured action, for this case, is set to 'Skip this File'. Aborting the export of the file '%s' and continuing the export.", dataFile.getAbsolutePath());
                LOG.info(infoMessage);
                return null;
            }
            if(duplicateAction == ImagesReleaseCommon.DuplicateAction.RENAME) {
                // RENAME replaces the path with the one FileUtils.uniqueFilename derives from it,
                // and that path is returned.
                dataFile = FileUtils.uniqueFilename(dataFile);
            }
        }
        File parentDir = new File(dataFile.getParent());
        // Creating the folder runs inside Locks.doAtomicallyExc under a key built from its
        // absolute path, so release threads writing into the same folder go through the same lock
        // key.
        Locks.doAtomicallyExc(new Locks.LockKey(parentDir.getAbsolutePath()),
        () -> {
            if (!parentDir.exists()){
                if(!parentDir.mkdirs()){
                    throw new ReleaseException("Failed to create output directory " + parentDir.getAbsolutePath());
                }
                LOG.debug(String.format("Created output directory %s", parentDir.getAbsolutePath()));
            }
        });
        
        return dataFile;
    }
    
    
    /**
     * Evaluates, for a certain node, the configured set of PDF properties.
     * 
     * @param node the Node for which to evaluate the properties
     * @param context the ReleaseContext to evaluate the properties expressions
     * @return the evaluated, non-empty PDF properties
     */
    private Map<String,String> evaluatePdfProperties(INode node, ReleaseContext context) {
        
        Map<String,String> props = new HashMap<String, String>();
        
        String paramStr = context.getReleaseParameter("PdfProperties");
 
        // PdfProperties holds an XML-serialised map from property name to expression; a missing or
        // empty value yields no properties.
        Map<String,String> contextProps = (paramStr != null && !StringUtils.nullOrEmpty(paramStr)) ? (Map<String,String>)ObjUtils.objFromXml(paramStr) : null;
        
        if (contextProps != null) {
            
            for (String key : contextProps.keySet()) {
                
                String expr = contextProps.get(key);
                
                // Each expression is evaluated against the node being exported, so document-level
                // values differ per document.
                Object obj = context.evaluateExpression(expr, node);
                
                LOG.debug(String.format("For PDF property %s, expression [%s] evaluated as class=%s [%s]", key, expr, (obj != null) ? obj.getClass() : null, obj));
                
                // Date results become their millisecond timestamp as a decimal string; any other
                // non-null value uses toString.
                String valueStr = (obj instanceof Date) ? Long.toString( ((Date)obj).getTime()) : (obj != null) ? obj.toString() : null;
                
                // Null and empty results are dropped, so the PDF writer only receives properties
                // with content.
                if (!StringUtils.nullOrEmpty(valueStr)) {
                    props.put(key, valueStr);
                }
            }
        }
        
        if (LOG.isDebugEnabled() && !props.isEmpty()) {
            LOG.debug(String.format("Will add %d PDF properties: %s", props.size(), props));
        }
        
        return props;
    }
    
    
    /**
     * Export the pages of a node to the file system. E-doc pages are saved to individual files, the other
     * pages are saved either to a multipage file or to single page files.
     * 
     * @param node
     * @param multiPage
     * @param context
     * @param outputDir
     * @param format
     * @param bwCompr
     * @param clrCompr
     * @param annOutput
     * @param annFiles
     * @param jpegQuality
     * @param binaryOnly
     * @param binaryDithering
     * @param ocrConfig 
     * @param maxErrorPerc 
     * @param skipFirst
     * @param mergePdfFiles
     * @param duplicateAction
     * @return the output file of each exported page
     * @throws ReleaseException 
     */
    private Map<IPage,File> exportPagesToFileSystem(
            INode node, boolean multiPage, ReleaseContext context, File outputDir, String outputFilename, ImageOutputUtils.ImageFormat format, ImageOutputUtils.TifCompression bwCompr, ImageOutputUtils.TifCompression clrCompr, ImageOutputUtils.AnnotationsOutput annOutput, boolean annFiles, float jpegQuality,
            boolean binaryOnly, boolean binaryDithering, ImagesReleaseCommon.AutoAnnotateConfig autoAnnotConfig, OcrConfig ocrConfig, int maxErrorPerc, boolean skipFirst, boolean mergePdfFiles, ImagesReleaseCommon.DuplicateAction duplicateAction) throws ReleaseException {
        
        String ocrProfileName = context.getReleaseParameter("OcrProfileName");
        LOG.debug(String.format(
                "Exporting pages for node id=%d, pageCount=%d, multiPage=%s, skipFirst=%s, ocrProfileName=%s, maxErrorPerc=%d, duplicateAction=%s",
                node.getId(), node.getPageCount(), multiPage, skipFirst, ocrProfileName, maxErrorPerc, duplicateAction.name()));

        
        List<IPage> pages = new ArrayList<IPage>();
        
        // A document is processed on its own; a batch or folder contributes all of its documents,
        // in order.
        List<IDocument> docs = node instanceof IDocument 
                    ? Arrays.asList((IDocument)node) 
                    : node.getDocuments();
        
        for (IDocument doc : docs) {
            
            List<IPage> docPages = doc.getPages();
            // Example: with skipFirst and two documents of 3 pages each, 4 pages remain to export.
            if (skipFirst && docPages.size() > 0){
                docPages.remove(0);
            }
            pages.addAll(docPages);
        }
        
        
        // Files created so far, deleted if the export fails
        Set<File> createdFiles = new HashSet<File>();
        // Returned map. E-doc pages are added during the first pass and image pages during the
        // second pass.
        Map<IPage,File> exportedFilesMap = new HashMap<IPage, File>();
        
        try {
            
            ListIterator<IPage> itp = pages.listIterator();
            
            int pindex = 0;
            // The first pass writes only e-doc pages, each to its own file. pindex counts every
            // page, so the logged number is the page's position in the combined list.
            while (itp.hasNext()) {
                
                IPage ip = itp.next();
                Page p = (Page)((TCPage)ip).getWrappedObject();
                
                if (p.isEDoc()) {
                    
                    // E-doc pages are exported to individual files
                    try {
                        // The page's source name is passed as ext and appended without a dot.
                        File outFile = getOutputFile(outputDir, outputFilename, p.getSourceName(), context, node, p, duplicateAction);
                        
                        if(outFile != null) {
                            
                            LOG.info(String.format("Page %d is an e-doc, saving to file %s.", pindex+1, outFile.getAbsolutePath()));
                            // Registered before writing, so a failure during the write still gets
                            // the partial file deleted by the outer catch.
                            createdFiles.add(outFile);
                            
                            OutputStream out = new FileOutputStream(outFile);

                            try {
                                context.writePageImageToStream(ip, out);
                            } finally {
                            	// The stream is closed even if writing fails, before the outer
                            	// catch tries to delete the file.
                            	SafeMethods.close(out);
                            }
                            exportedFilesMap.put(ip, outFile);
                        }
                    } catch (FileNotFoundException ex) {
                        throw new ReleaseException("Error while creating Page image file", ex);
                    }
                }
                
                pindex++;
            }
            
            // Starts as the decoded config and is replaced below by a clone with a resolved
            // language when the config asks for a language expression.
            Object effectiveOcrConfig = ocrConfig;

            if((format == ImageOutputUtils.ImageFormat.PDFplusTEXT_NUANCE || format == ImageOutputUtils.ImageFormat.PDFplusTEXTPDFA_NUANCE)
                && effectiveOcrConfig != null && effectiveOcrConfig instanceof NuanceOcrConfig) {
            
                NuanceOcrConfig noc = (NuanceOcrConfig)effectiveOcrConfig;
                if(noc.getMode() == NuanceOcrConfig.NuanceOcrLangMode.SINGLE_LANG_EXPR) {
                    // Cloned so that the language chosen for this node does not alter the config
                    // shared by the other documents of the same release.
                    noc = noc.getClone();
                    
                    // The expression is first evaluated against the node. If the result is not a
                    // valid language name, it is evaluated again without a node, and that result
                    // is tried instead.
                    String lang = context.evaluateExpression(noc.getSingleLangExpression(), node).toString();
                    
                    try{
                        noc.setLanguages(Arrays.asList(NuanceOcrConfig.NuanceOcrLanguage.fromName(lang)));
                    } catch(IllegalArgumentException ex1){
                        LOG.debug(String.format("Expression \"%s\" did not result in a valid OCR language for the document (%s), trying for the node.", noc.getSingleLangExpression(), lang));
                        
                        lang = context.evaluateExpression(noc.getSingleLangExpression()).toString();
                        try{
                            noc.setLanguages(Arrays.asList(NuanceOcrConfig.NuanceOcrLanguage.fromName(lang)));
                        }catch(IllegalArgumentException ex2){
                            LOG.error(String.format("Expression \"%s\" did not result in a valid OCR language, either for the document or for the node", noc.getSingleLangExpression()), ex2);
                            LOG.error("Error when evaluating for the document", ex1);
                            throw new ReleaseException("Unable to acquire OCR language from expression");
                        }
                    }
                    
                    try{
                        // overwrite the OcrConfig only if the language is correct
                        noc.setLanguages(Arrays.asList(NuanceOcrConfig.NuanceOcrLanguage.fromName(lang)));
                        // From here on, releasePages receives the clone with its single resolved
                        // language.
                        effectiveOcrConfig = noc;
                    } catch(IllegalArgumentException ex){
                        LOG.error(String.format("Invalid OCR language (%s) from expression %s", lang, noc.getSingleLangExpression()));
                        throw ex;
                    }
                    
                }
            }    
            // The second pass writes the non-e-doc pages, either all into one multipage file or
            // each into its own file.
            if (multiPage) {
                List<IPage> exportPages;
                // For the plain PDF and PDF/A formats with MergePdfs set, e-doc pages are handed
                // to releasePages as well; otherwise only image pages are passed.
                if((format == ImageOutputUtils.ImageFormat.PDF || 
                        format == ImageOutputUtils.ImageFormat.PDFA1a || 
                        format == ImageOutputUtils.ImageFormat.PDFA1b || 
                        format == ImageOutputUtils.ImageFormat.PDFA2a || 
                        format == ImageOutputUtils.ImageFormat.PDFA2b || 
                        format == ImageOutputUtils.ImageFormat.PDFA3a ||
                        format == ImageOutputUtils.ImageFormat.PDFA3b
                    ) && mergePdfFiles) {
                    exportPages = pages;
                }else {
                    
                    exportPages = pages
                            .stream()
                            .filter(ip -> !ip.isEDoc())
                            .collect(Collectors.toList());
                }
                
                // The name is resolved against the whole node with no page, so the format
                // extension is always joined with a dot.
                File outFile = getOutputFile(outputDir, outputFilename, format.ext(outputFilename), context, node, null, duplicateAction);

                if(outFile != null) {
                    
                    LOG.info(String.format("Saving %d pages to multipage file %s", exportPages.size(), outFile.getAbsolutePath()));
                    createdFiles.add(outFile);
                    
                    // Returns the pages whose input files the writer reported as skipped.
                    List<IPage> skippedPages = releasePages(exportPages, node, context, outFile, format, bwCompr, clrCompr, annOutput, annFiles, jpegQuality, binaryOnly, binaryDithering, autoAnnotConfig, (OcrConfig)effectiveOcrConfig, maxErrorPerc, ocrProfileName);
                    // The file map must contain the pages which are effectively saved in the multipage output file 
                    for(IPage exportPage : exportPages){
                        File exportFile = exportedFilesMap.get(exportPage); // possible file exported for an e-doc page
                        if(skippedPages.contains(exportPage)){
                            if(exportFile != null){
                                continue;
                            }else{
                                throw new RuntimeException(String.format("No export file for Page id=%s, filename=%s", exportPage.getId(), exportPage.getFileName()));
                            }
                        }
                        if(exportFile != null){
                            LOG.debug(String.format("Deleting previously exported file for edoc page: %s", exportFile.getAbsolutePath()));
                            exportFile.delete();
                        }
                        exportedFilesMap.put(exportPage, outFile);
                    }
                }
            }else {
                
                // Page mode names each file by evaluating the pattern against the page itself
                // rather than the node, so page-dependent expressions resolve per page.
                for (int i = 0; i < pages.size(); i++) {
                    
                    IPage ip = pages.get(i);
                    
                    // Ignore e-doc pages, they were already saved to individual files before
                    if (!ip.isEDoc()) {
                        Page p = (Page)((TCPage)ip).getWrappedObject();
                        File outFile = getOutputFile(outputDir, outputFilename, format.ext(outputFilename), context, ip, p, duplicateAction);
                        
                        if(outFile != null) {                            
                            LOG.debug(String.format("Saving image page %d to file %s", i+1, outFile.getAbsolutePath()));
                            createdFiles.add(outFile);

                            List<IPage> singlePage = new ArrayList<IPage>();
                            singlePage.add(ip);

                            // The page is passed as node, so PDF properties and bookmarks are
                            // evaluated per page. The list of skipped pages is not used in this
                            // mode.
                            releasePages(singlePage, ip, context, outFile, format, bwCompr, clrCompr, annOutput, annFiles, jpegQuality, binaryOnly, binaryDithering, autoAnnotConfig, (OcrConfig)effectiveOcrConfig, maxErrorPerc, ocrProfileName);
                            exportedFilesMap.put(ip, outFile);
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            LOG.error("Exception thrown, deleting created files...");
            for (File f : createdFiles) {
                LOG.error("Deleting Page file " + f.getAbsolutePath());
                try {
                    f.delete();
                } catch (Exception ex1) {
                    LOG.error("Error while deleting Page file " + f.getAbsolutePath(), ex1);
                }
            }

            throw ex instanceof ReleaseException ? (ReleaseException)ex : new ReleaseException(ex);
        } 
        
        LOG.debug(String.format("Exported files for node id=%d, pageCount=%d, total files exported=%d", node.getId(), node.getPageCount(), exportedFilesMap.size()));
        
        return exportedFilesMap;
    }
    
    
    /**
     * Builds per-page input files and page info, then writes them all into outFile, either through
     * ImageOutputUtils.saveImageFiles or, for the PDFplusTEXT_NUANCE formats, through
     * ReleaseDispatcher.createPdfNuance. It returns the pages whose input files were reported as
     * skipped.
     */
    private List<IPage> releasePages(
            List<IPage> pages, INode node, ReleaseContext context, File outFile, ImageOutputUtils.ImageFormat format, ImageOutputUtils.TifCompression bwCompr, 
            ImageOutputUtils.TifCompression clrCompr, ImageOutputUtils.AnnotationsOutput annOutput, boolean annFiles, float jpegQuality, boolean binaryOnly, boolean binaryDithering, 
            ImagesReleaseCommon.AutoAnnotateConfig autoAnnotConfig, OcrConfig ocrConfig, int maxErrorPerc, String ocrProfileName) throws Exception {
        
        // Stays empty on the PDFplusTEXT_NUANCE path, so that path reports no skipped pages.
        List<File> skipped = Collections.EMPTY_LIST;
        // inputFiles, impls and pages share indexes: entry i of each describes page i.
        File[] inputFiles = new File[pages.size()];
        PageInfoImpl[] impls = new PageInfoImpl[pages.size()];
        // Reverse lookup used at the end to turn skipped input files back into pages. If two pages
        // resolve to the same file, only the later page is kept.
        Map<File,IPage> filesPerPage = new HashMap<>();
        
        String bookmarkExpr = context.getReleaseParameter("PdfBookmark");
        
        String aliasParam = context.getReleaseParameter("ImageAlias");
        // The decoded choice is passed to getPageImageFile for every page to pick which stored
        // image is used as input.
        ImageChoice imageChoice = ImageChoice.decode(aliasParam);
        
        Document lastDoc = null;
        
        for (int i = 0 ; i < pages.size() ; i++) {
            
            IPage page = pages.get(i);
            
            // The cast requires the context to be the server's ReleaseContextImpl.
            inputFiles[i] = ((ReleaseContextImpl)context).getPageImageFile(page, imageChoice);
            
            filesPerPage.put(inputFiles[i], page);
            Page p = (Page)((TCPage)page).getWrappedObject();
            
            
            List<Annotation> annots = new ArrayList<Annotation>();
            
            // Only BURN copies the page's own annotations into the render list.
            if (annOutput == ImageOutputUtils.AnnotationsOutput.BURN) {
                annots.addAll(p.getAnnotations());
            }
            // The auto annotation is added for every page whatever annOutput is, and the page's
            // parent is cast to IDocument.
            if (autoAnnotConfig != null) {
                IDocument document = (IDocument)page.getParent();
                annots.add(createAutoAnnotation(page, document, context, autoAnnotConfig));
            }
            
            // Prepare PageInfoImpl
            Object bookmarkObj = null;
            // A bookmark is evaluated only on the first page of each parent document. Example:
            // pages from documents D1, D1, D2 get bookmark, null, bookmark.
            if (!StringUtils.nullOrEmpty(bookmarkExpr) && (lastDoc == null || !lastDoc.equals(p.getParent()))) {
                lastDoc = (Document)p.getParent(); // the bookmark is evaluated only when the parent document changes
                bookmarkObj = context.evaluateExpression(bookmarkExpr, page.getParent());                
                LOG.debug(String.format("For Document %s id=%d bookmark expression [%s] evaluated as class=%s [%s]", lastDoc.getName(), lastDoc.getId(), bookmarkExpr, (bookmarkObj != null) ? bookmarkObj.getClass() : null, bookmarkObj));
            }
            // Final copy so that the anonymous subclass below can return it.
            final String bookmark = (bookmarkObj != null) ? bookmarkObj.toString() : null;
            
            impls[i] = new PageInfoImpl(p, annots) {
                @Override
                public String getBookmark() {
                    return bookmark;
                }
            };
        }
        
        // PDF properties are evaluated only for plain PDF and PDF/A; other formats pass null.
        Map<String,String> pdfProperties = (
                format == ImageOutputUtils.ImageFormat.PDF
                || format == ImageOutputUtils.ImageFormat.PDFA1a 
                || format == ImageOutputUtils.ImageFormat.PDFA1b
                || format == ImageOutputUtils.ImageFormat.PDFA2a
                || format == ImageOutputUtils.ImageFormat.PDFA2b
                || format == ImageOutputUtils.ImageFormat.PDFA3a
                || format == ImageOutputUtils.ImageFormat.PDFA3b
         ) ? evaluatePdfProperties(node, context) : null;
        
        // The "a" conformance variants get the product name as Producer when the expressions gave
        // none. pdfProperties is non-null here because these formats are in the list above.
        if(format == ImageOutputUtils.ImageFormat.PDFA1a || format == ImageOutputUtils.ImageFormat.PDFA2a || format == ImageOutputUtils.ImageFormat.PDFA3a) {
            String p = pdfProperties.get("Producer");
            
            if(p == null || p.isEmpty()) {
                pdfProperties.put("Producer", Brand.getInstance().getString(Brand.PRODUCT_NAME));
            }
        }
        
        if(format != ImageOutputUtils.ImageFormat.PDFplusTEXT_NUANCE && format != ImageOutputUtils.ImageFormat.PDFplusTEXTPDFA_NUANCE) {
        
            // Transparency is dropped only for JPEG-encoded output: JPEG files, and TIFF with JPEG
            // colour compression.
            boolean dropTransparency = 
                (format == ImageOutputUtils.ImageFormat.JPEG) ||
                    ((format == ImageOutputUtils.ImageFormat.TIFF) && clrCompr == ImageOutputUtils.TifCompression.JPEG);

            // The annotation mode passed on is BURN whenever annotations were put into impls, that
            // is with BURN output or an auto annotation; otherwise it is NOBURN.
            skipped = ImageOutputUtils.saveImageFiles(
                    inputFiles, new File[]{outFile}, impls, format, bwCompr, clrCompr, 

                    annOutput != ImageOutputUtils.AnnotationsOutput.BURN && autoAnnotConfig == null ? 
                        ImageOutputUtils.AnnotationsOutput.NOBURN :  /* con l'autoAnnotazione, la pagina salvata ha proprio annotazioni */ 
                        ImageOutputUtils.AnnotationsOutput.BURN,

                    jpegQuality, binaryOnly, binaryDithering, dropTransparency, 
                    ocrConfig, ocrProfileName, pdfProperties, null, null, 
                    Brand.getInstance().getString(Brand.PRODUCT_NAME));
            
            
        }else { // NUANCE PDFplusTEXT
            
            File[] tmpFiles = null;
            try {
                File[] useFiles = new File[inputFiles.length];
                // useFiles, allocated empty here, is the array the PDF step reads. The temporary
                // files returned here are deleted in the finally block whether or not the PDF is
                // written.
                tmpFiles = ImageOutputUtils.prepareImageFiles_nuance(inputFiles, useFiles, impls, annOutput,  
                                       binaryOnly, binaryDithering, null, null, 
                                       Brand.getInstance().getString(Brand.PRODUCT_NAME));
                
                NuanceOcrConfig nuanceConfig = (NuanceOcrConfig)ocrConfig;
                // Selects the PDF/A output only for PDFplusTEXTPDFA_NUANCE.
                boolean pdfa = (format == ImageOutputUtils.ImageFormat.PDFplusTEXTPDFA_NUANCE);
                ReleaseDispatcher.createPdfNuance(useFiles, outFile, impls, bwCompr, clrCompr, pdfa, nuanceConfig, maxErrorPerc,
                        ReleaseDaemon.instance().getReleaseInstanceInfo().getName(), "");
            }
            finally {
                
                if (tmpFiles != null) {
                    for (File tmpf : tmpFiles) {
                        if (tmpf != null) {
                            tmpf.delete(); 
                        }
                    }
                }
            }
        }
        
        // Written after the main output, so a failure here, which is rethrown as RuntimeException,
        // still triggers the cleanup of the output file in exportPagesToFileSystem.
        if (annFiles) {
            createAnnotationsFile(outFile, pages);
        }
        
        List<IPage> skippedPages = new ArrayList<>();
        
        // Maps each input file reported as skipped back to its page through the reverse lookup.
        for (File f: filesPerPage.keySet()) {
            if (skipped.contains(f)) {
                skippedPages.add(filesPerPage.get(f));
            }
        }
        
        return skippedPages;
    }
    
    
    
    /**
     * Writes "<output name without extension>_annotations.xml" next to the output. For example,
     * out/12-1.pdf gives out/12-1_annotations.xml, listing the annotations of all given pages
     * together with the images of custom image annotations.
     */
    private void createAnnotationsFile(File outFile, List<IPage> ipages) {
        
        try {
            
            long start = System.currentTimeMillis();

            String name = outFile.getName();
            name = FileUtils.removeFileExtension(name);
            name += "_annotations.xml";

            // outFile is reassigned, so once this line has run, the error message in the catch
            // names the XML file rather than the image output.
            outFile = new File(outFile.getParent(), name);
            
            List<Page> pages = new ArrayList<Page>(ipages.size());
            
            for (IPage ip : ipages) {
                pages.add((Page)((TCPage)ip).getWrappedObject());
            }
            
            Map<String,BufferedImage> customImages = getCustomAnnotationImages(pages);

            String xml = JaxbUtil.annotationsMultiPageToXml(pages, customImages);
            FileUtils.writeToFile(outFile, xml);
            
            LOG.debug(String.format(
                            "Written annotations file %s in %d ms", 
                            outFile.getAbsolutePath(), 
                            System.currentTimeMillis() - start));

        } catch (Exception e) {
            LOG.error("Failed to create annotations.xml file '" + outFile.getAbsolutePath() + "'", e);
            // The failure leaves as an unchecked exception, which ends the export and triggers the
            // file cleanup in exportPagesToFileSystem.
            throw new RuntimeException(e);
        }                    
    } 
    
    
    /**
     * Builds a rectangle annotation holding the evaluated text, sized from the font metrics and
     * placed relative to the configured anchor, in page pixels.
     */
    private Annotation createAutoAnnotation(IPage page, IDocument doc, ReleaseContext ctx, ImagesReleaseCommon.AutoAnnotateConfig autoAnnotConfig) {

        // Dividing by 2.54 converts centimetres to inches before multiplying by DPI. Example: 2 cm
        // at 300 dpi gives round(2/2.54*300) = 236 pixels.
        double unitConv = (autoAnnotConfig.units == ImagesReleaseCommon.AutoAnnotateUnits.Centimetres) ? 2.54 : 1;

        int distX = (int)Math.round((autoAnnotConfig.distX / unitConv) * page.getDpiX());
        int distY = (int)Math.round((autoAnnotConfig.distY / unitConv) * page.getDpiY());

        ImagesReleaseCommon.AutoAnnotateAnchor anchor = autoAnnotConfig.anchor;

        // Left and top anchors measure from the near edge, right and bottom from the far edge;
        // otherwise the offset is added to the centre. Example: width 2480, right anchor, distX
        // 236 gives anchorX 2244.
        int anchorX = anchor.isLeft() ? distX : anchor.isRight() ? (page.getImageWidth() - distX) : ((page.getImageWidth() /2) + distX);
        int anchorY = anchor.isTop() ? distY : anchor.isBottom() ? (page.getImageHeight() - distY) : ((page.getImageHeight() /2) + distY);
        
        Page p = (Page)((TCPage)page).getWrappedObject();

        String text = ctx.evaluateExpression(autoAnnotConfig.expression, page).toString();

        Font font = new Font(autoAnnotConfig.fontName, autoAnnotConfig.fontStyle, autoAnnotConfig.fontSize);
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        
        // A throwaway 100x100 image only supplies a Graphics to measure the font.
        Graphics g = ge.createGraphics(new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB));
        FontMetrics fm = g.getFontMetrics(font);
        // Metric units are treated as 72 per inch and scaled to the page DPI. Example: a text
        // width of 100 at 300 dpi becomes round(100*300/72) = 417 pixels, and annotWidth becomes
        // 438.
        int textWidth = (int)Math.round(fm.stringWidth(text) * p.getDpiX() / 72.0);
        
        // plus a bit, to be less tight with the rectangle
        int annotWidth = (int)Math.round(1.05 * textWidth); 
        
        int annotHeight = (int)Math.round( (fm.getAscent() + fm.getDescent()) * p.getDpiY() / 72.0);
        
        // The anchor marks the box edge on the anchored side, so the centre moves inward by half
        // the size. Example: anchorX 2244 with width 438 and a right anchor gives centre 2025.
        int annotCenterX = anchor.isLeft() ? (anchorX + annotWidth / 2) : anchor.isRight() ? (anchorX - annotWidth / 2) : (anchorX);
        int annotCenterY = anchor.isTop() ? (anchorY + annotHeight / 2) : anchor.isBottom() ? (anchorY - annotHeight / 2) : (anchorY);
                
        String fontStrStyle;
        
        // Maps the AWT style bits to the style word used in the font string, e.g. "Serif:bold:12".
        switch(autoAnnotConfig.fontStyle) {
            case Font.BOLD: fontStrStyle = "bold"; break;
            case Font.ITALIC: fontStrStyle = "italic"; break;
            case Font.BOLD + Font.ITALIC: fontStrStyle = "bolditalic"; break;
            default: fontStrStyle = "plain"; break;
        }
        
        RectangleAnnotation annot = new RectangleAnnotation(); 
        annot.setDisplayText(text);
        annot.setFont(autoAnnotConfig.fontName + ":" + fontStrStyle + ":" + autoAnnotConfig.fontSize);
        annot.setTextColor(autoAnnotConfig.fontColor);
                
        annot.setPosition(annotCenterX, annotCenterY);
        annot.setSize(annotWidth, annotHeight);
        
        // Set relative coords and dims
        if (page.getImageWidth() > 0 && page.getImageHeight() > 0) {
            annot.toRelative(page.getImageWidth(), page.getImageHeight());
        }
            
        return annot;
    }

    /**
     * Collects the images of custom image annotations across all pages, keyed by each annotation's
     * custom image hash, so the annotations XML can embed them.
     */
    private static Map<String,BufferedImage> getCustomAnnotationImages(List<Page> pages) {

        Map<String,BufferedImage> customImages = new HashMap<String,BufferedImage>();

        for (Page p : pages) {

            for (Annotation annotation : p.getAnnotations()) {

                if (annotation instanceof ImageAnnotation) {

                    ImageAnnotation ia = (ImageAnnotation)annotation;

                    if (ia.isCustomImageAnnotation()) {

                        // Images sharing the same hash overwrite one another, so each distinct
                        // custom image is stored once.
                        Image img = AnnotationImageManager.getInstance().getImage(ia.getPath());
                        BufferedImage bi = ImageUtils.toBufferedImage(img);
                        customImages.put(ia.getCustomImageHash(), bi);
                    }
                }
            }
        }

        return customImages;
    }

}
