package scanserver.released;

import com.miriria.tc.model.object.NuanceOcrConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.comm.ConfigConst;
import scanclient.util.FileUtils;
import scanclient.util.OsUtils;

import daltetec.branding.Brand;
import daltetec.freeimage.FreeImageHelper;
import daltetec.model.release.ImageOutputUtils;
import daltetec.model.release.ImageOutputUtilsPdf_PdfBox;
import daltetec.nuancelib.NuanceException;
import daltetec.pdf.pdfbox.PdfBoxUtils;
import daltetec.util.Log4j2Server;

import scanserver.config.BaseServerConfigurationBuilder;
import scanserver.config.DynamicConfigImplementation;
import scanserver.dispatcher.Dispatcher;
import scanserver.dispatcher.DispatcherException;
import scanserver.dispatcher.OperationException;
import scanserver.dispatcher.OperationHardTimeoutException;
import scanserver.dispatcher.OperationPriority;
import scanserver.dispatcher.OperationSoftTimeoutException;
import scanserver.dispatcher.WorkerHelper;
import scanserver.released.operation.NuancePdfOperation;
import scanserver.released.rdpi.ReleaseException;

public class ReleaseDispatcher {
    
    private static Logger logger = LogManager.getLogger(ReleaseDispatcher.class); 
    
    private static int NUANCE_HARD_TIMEOUT_MS = 600000;
    private static int NUANCE_SOFT_TIMEOUT_MS = 10000;
    
    private static File homeDir;
    private static boolean isDevEnv;
    
    private static Log4j2Server<InputStream> logServer = null;
    private static Dispatcher dispatcher = null;
    private static Dispatcher.Config dispConfig = null;
    private static String pdfProducer;
    
    public static Dispatcher getInstance() {
        if (dispatcher == null) {
            throw new RuntimeException("Dispatcher has not been initialized");
        }
        return dispatcher;
    }
  
    
    public static void initialize(BaseServerConfigurationBuilder configurationBuilder) throws ReleaseException {
        try {
            logger.debug("Initializing ReleaseDispatcher");
            
            homeDir = Main.homeDir;
            isDevEnv = Main.isDevEnv;
            
            logger.debug("Initializing Dispatcher");
            
            //Send dispatcher specific properties to worker process for them to read/handle
            Properties xtraProps = new Properties();
            // Workers are told to load this class by name, so renaming or moving it breaks worker
            // startup.
            xtraProps.put("dispatcher.worker.helper", ReleaseWorkerHelper.class.getName());
            xtraProps.put("dispatcher.max.threads.per.worker", "1");
            xtraProps.put("dispatcher.worker.startup.timeout.secs", "30");
            xtraProps.remove("dispatcher.log.server.port"); //New port being created, no need to send current one
            
            //Create one log4j2 server so all workers logging to it
            try {
                // The real listen port is read back from the server, not assumed, and is passed to
                // workers below. It listens on loopback only, so only local worker processes can
                // connect.
                logServer = Log4j2Server.createCustomSocketServer(0, 50, InetAddress.getByName("127.0.0.1"));
                logger.debug("Log4j2 server started and listening to port " + logServer.getListenPort());
                xtraProps.put("dispatcher.log.server.port", Integer.toString(logServer.getListenPort()));
            } catch (Exception ex) {
                //Logging to workers may not work but they may still function "just fine" for implementations which do not need logging
                logger.warn("Failed to start log server", ex);
            }
            
            //Add the above properties to our main property set
            configurationBuilder.addSource(new BaseServerConfigurationBuilder.Source(xtraProps), Integer.MAX_VALUE);
            
            Main.IReleaseConfig appConfig = Main.getConfig();
            int timeoutSec = appConfig.getNuanceSearchablePdfSoftTimeoutSec();
            // Zero or negative values are rejected. The outer catch wraps this in a
            // ReleaseException, so the dispatcher is never started.
            if (timeoutSec <= 0) {
                throw new IllegalArgumentException("Timeout must be positive");
            }
            NUANCE_SOFT_TIMEOUT_MS = timeoutSec * 1000;
            logger.info("Will use soft timeout for nuance searchable PDFs: {} ms", NUANCE_SOFT_TIMEOUT_MS);
            // The hard timeout is never below the soft one. A 900 s soft timeout gives 900000 ms
            // for both, while a 10 s soft timeout leaves the hard one at 600000 ms.
            NUANCE_HARD_TIMEOUT_MS = Math.max(NUANCE_HARD_TIMEOUT_MS, NUANCE_SOFT_TIMEOUT_MS);
            logger.debug("Will use hard timeout for nuance searchable PDFs: {} ms", NUANCE_HARD_TIMEOUT_MS);
            
            // Keys missing from the configuration come back as "", 0, false or an empty list, not
            // null.
            dispConfig = new DynamicConfigImplementation<>(configurationBuilder, Dispatcher.Config.class)
                    .withDefaultStringValue("")
                    .withDefaultIntValue(0)
                    .withDefaultBooleanValue(false)
                    .withDefaultListValue(Collections.EMPTY_LIST)
                    .getConfigImpl();
            
            Dispatcher disp = new Dispatcher(dispConfig);
            disp.start();
            // The dispatcher is assigned only after start() returns. If start fails, getInstance()
            // keeps throwing instead of handing out a half-started instance.
            dispatcher = disp;
            
            logger.info("Dispatcher started");
            
        } catch (Exception ex) {
            throw new ReleaseException("Failed to start dispatcher", ex);            
        }
        
    }
    
    
    /**
     * Each shutdown step has its own try block, so a failed dispatcher stop still lets the log
     * server stop. dispatcher is reset to null only when stop succeeds.
     */
    public static void stop() {
        try {
            if (dispatcher != null) {
                logger.info("Stopping Dispatcher");
                dispatcher.stop();
                dispatcher = null;
                logger.info("Dispatcher stopped");                
            }
        } catch (Exception ex) {
            logger.warn("Error stopping Dispatcher", ex);
        }
        
        try {
            if (logServer != null) {
                logServer.stop();
            }
        } catch (Exception ex) {
            //We don't expect any exceptions
        }
    }
  
    
    /**
     * Save images to a multipage searchable PDF file using Nuance. It does so in dispatched execution.
     * 
     * It is possible that Nuance may fail to OCR some of the pages. These pages, however, can still be converted to 
     * PDF (without OCR). So, instead of failing the entire operation we can generate a multi-page PDF with those WITHOUT OCR.
     * To enable this mode one should pass parameter maxErrorPerc > 0.
     * 
     * @param inputFiles Input files with images to put in the searchable PDF document
     * @param outputFile Output file for the searchable PDF 
     * @param pageInfos Info about each of the images which can be used to render the final PDF 
     * @param bwCompr Compression to use for BW images
     * @param clrCompr Compression to use for color images
     * @param pdfa If true we will attempt to produce a PDFa (not sure if we do actually produce valid PDFa)
     * @param nuanceConfig Nuance config such as voting quality, language etc to use when generating the PDF
     * @param maxErrorPerc Indicates that Nuance searchable PDF can fail for some pages. If so, we can still try to create a multi page
     *          PDF without text for those pages. If the max error (in %) for failed pages exceeds this limit then the entire operation
     *          is considered a failure.
     * @param clientId ClientId requesting this operation
     * @param codeBase Code Base requesting this opertion     
     * @throws Exception
     */
    public static void createPdfNuance(
            File[] inputFiles, 
            File outputFile, 
            ImageOutputUtils.PageInfoEx[] pageInfos, 
            ImageOutputUtils.TifCompression bwCompr, 
            ImageOutputUtils.TifCompression clrCompr,
            boolean pdfa,
            NuanceOcrConfig nuanceConfig,
            int maxErrorPerc,
            String clientId,
            String codeBase) throws Exception {
        
        long start = System.currentTimeMillis();
        
        int maxErrorCount = 0;
        // Percentages outside 1..100 leave maxErrorCount at 0, which turns the per-page fallback
        // off. Integer division rounds down: 7 pages at 20% gives 140/100 = 1 page, but 3 pages at
        // 20% gives 0, so a short document gets no fallback.
        if (maxErrorPerc > 0 && maxErrorPerc <= 100) {
            maxErrorCount = (inputFiles.length * maxErrorPerc) / 100;
        }
        
        double[][] dpiInfos = ImageOutputUtils.getDpiInfo(pageInfos);
        
        NuancePdfOperation.Conf conf = new NuancePdfOperation.Conf(
                outputFile, 
                dpiInfos, 
                bwCompr,
                clrCompr,
                pdfa,
                nuanceConfig);
        
        // The whole-document timeout grows with page count. With 3 files, a 10000 ms soft timeout
        // and a 600000 ms hard timeout, it is 3*10000 + 600000 = 630000 ms.
        try {
            //Execute Nuance operation in dispatcher
            int opTimeoutMs = (inputFiles.length * NUANCE_SOFT_TIMEOUT_MS) + NUANCE_HARD_TIMEOUT_MS;
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Asking dispatcher to save %d images to searchable PDF (Nuance) file %s, hard timeout=%d ms, maxErrorPerc=%d, maxErrorCount=%d",
                                    inputFiles.length, 
                                    outputFile.getAbsolutePath(), 
                                    opTimeoutMs,
                                    maxErrorPerc,
                                    maxErrorCount));
            }
            
            NuancePdfOperation nuanceOp = new NuancePdfOperation(inputFiles, conf, opTimeoutMs, NUANCE_SOFT_TIMEOUT_MS, codeBase);
            getInstance().executeOperation(nuanceOp, clientId, OperationPriority.Normal);
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Nuance created searchable PDF in %d ms", System.currentTimeMillis() - start));
            }
        }
        catch (Exception ex) {
            // Past this point the whole-document attempt has failed. The only way left is to
            // convert page by page and merge, and that is allowed only when some pages may end up
            // without text.
            logger.warn("Failed in first attempt to create PDF with nuance: " + ex);
            
            boolean keepTrying = false;
            if (maxErrorCount > 0) {
                keepTrying = canContinueAfterNuanceError(ex);
            }
            else {
                logger.warn(String.format("We cannot add pages without text in this PDF because maxErrorCount=%d ", maxErrorCount));
            }
            
            if (!keepTrying) {
                throw new ReleaseException("Failed to create PDF with nuance", ex);
            }
            
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Will attempt to create single page searchable PDFs and merge them. maxErrorPerc=%d, maxErrorCount=%d", maxErrorPerc, maxErrorCount));
            }                        
            start = System.currentTimeMillis();            
            
            // The temp dir is deleted in the finally block whether the merge succeeds or not. The
            // merged output must be written before that.
            File tmpDir = FileUtils.createTempDir("itpdf"); //create temporary dir
            try {
                //Convert the TifCompression type value for Nuance to pdfBox's TifCompression value
                ImageOutputUtils.TifCompression bwCompr_itext = ImageOutputUtils.TifCompression.CCITT_T_6;
                ImageOutputUtils.TifCompression clrCompr_itext = ImageOutputUtils.TifCompression.JPEG;
                float jpegQuality_itext = 0.9f;
                
                // Values not listed keep the defaults: CCITT_T_6 for BW, JPEG for color, quality
                // 0.9. JPEG2000_LOSSLESS changes only the compression and keeps quality 0.9.
                switch (clrCompr) {
                    case NUANCE_JPEG_MIN:
                        clrCompr_itext = ImageOutputUtils.TifCompression.JPEG;
                        jpegQuality_itext = 0.5f;
                        break;
                    case NUANCE_JPEG_GOOD:
                        clrCompr_itext = ImageOutputUtils.TifCompression.JPEG;
                        jpegQuality_itext = 0.8f;
                        break;
                    case NUANCE_JPEG_LOSSLESS:
                        clrCompr_itext = ImageOutputUtils.TifCompression.JPEG;
                        jpegQuality_itext = 1.0f;
                        break;
                    case NUANCE_JPEG2000_MIN:
                        clrCompr_itext = ImageOutputUtils.TifCompression.JPEG2000;
                        jpegQuality_itext = 0.5f;
                        break;
                    case NUANCE_JPEG2000_GOOD:
                        clrCompr_itext = ImageOutputUtils.TifCompression.JPEG2000;
                        jpegQuality_itext = 0.8f;
                        break;
                    case NUANCE_JPEG2000_LOSSLESS:
                        clrCompr_itext = ImageOutputUtils.TifCompression.JPEG2000_LOSSLESS;
                        break;
                    default:
                        break;
                }           
                ////////////// Try to merge pages with/without text
                
                //Convert each page in the input to a single page searchable PDF
                //and save them to temporary files
                List<File> tmpFiles = new ArrayList<>(inputFiles.length + 1);
                int errorCount = 0; //count errors so far to compare to maxErrorCount
                
                for (int i = 0; i < inputFiles.length; i++) {
                    long pageStart = System.currentTimeMillis();
                    File pageFile = inputFiles[i];
                    // Two inputs from different folders can share a name, so a unique name stops
                    // one page's PDF from overwriting another's.
                    File tmpFile = FileUtils.uniqueFilename(new File(tmpDir, pageFile.getName() + ".pdf")); //unique temp PDF file named after the page file
                    // The file is added before conversion, so tmpFiles.get(i) is always the file
                    // for page i. The debug log below relies on that, and the merge relies on it
                    // for page order.
                    tmpFiles.add(tmpFile); //add to the list of files to merge
                    
                    try {
                        // A single-page input skips a second Nuance try, because the
                        // whole-document attempt already failed on that same page. It goes
                        // straight to pdfBox and counts as one error. That needs maxErrorCount >=
                        // 1, which for one page means maxErrorPerc = 100.
                        if (inputFiles.length > 1) {
                            if (logger.isDebugEnabled()) {
                                logger.debug(String.format("Asking dispatcher to create single page searchable PDF (Nuance) for image %d/%d %s, timeout=%d ms", 
                                        i + 1, inputFiles.length, pageFile.getAbsolutePath(), NUANCE_HARD_TIMEOUT_MS));
                            }
                            
                            //Reuse the conf with the user's options, pointing it to the new temp file
                            conf.outputFile = tmpFile;

                            //Attempt to create PDF using Nuance
                            NuancePdfOperation nuanceOp = new NuancePdfOperation(new File[] { inputFiles[i] }, conf, NUANCE_HARD_TIMEOUT_MS, NUANCE_SOFT_TIMEOUT_MS, codeBase);
                            // Each page gets only the hard timeout, not a value scaled by page
                            // count like the whole-document run.
                            getInstance().executeOperation(nuanceOp, clientId, OperationPriority.Normal);
                            if (logger.isDebugEnabled()) {
                                logger.debug(String.format("Nuance created single page searchable PDF %s in %d ms", tmpFile.getAbsolutePath(), System.currentTimeMillis() - pageStart));
                            }
                            // Skips the pdfBox fallback and the error count. Only pages that
                            // Nuance failed on reach the code below the catch.
                            continue; //process next page - this is a "normal" case                            
                        }
                    } catch (Exception ex2) {
                        // Failed to create page with text - try to create page w/o text. 
                        logger.warn(String.format("Failed to create single page searchable PDF from file %s, errorCount=%d, maxErrorCount=%d: %s", 
                                inputFiles[i].getAbsolutePath(),
                                errorCount, 
                                maxErrorCount, 
                                ex2));
                        
                        // Reset for this page, so an earlier page's result can't carry over.
                        keepTrying = false;
                        // errorCount holds only the pages already replaced, so this page would be
                        // number errorCount + 1. With maxErrorCount = 2, the third failing page
                        // throws, and the message reports 3.
                        if (errorCount >= maxErrorCount) {
                            logger.debug("MaxErrorCount {} reached, we cannot add any more pages without text", maxErrorCount);
                            throw new ReleaseException(String.format("Error count %d exceeds max error limit of %d%% or %d pages", errorCount + 1, maxErrorPerc, maxErrorCount), ex2);
                        }
                        else {
                            // Even within the error budget, only recoverable failure types let the
                            // loop go on to the pdfBox fallback.
                            keepTrying = canContinueAfterNuanceError(ex2);
                        }
                        
                        if (!keepTrying) {
                            throw new ReleaseException("Failed to create PDF with nuance", ex2);
                        }                            
                    }
                    
                    //Try to create one page non-searchable PDF using pdfBox
                    logger.debug("Creating non-searchable PDF using pdfBox");
                    ImageOutputUtilsPdf_PdfBox.imagesToPdf_pdfbox(
                            new File[] { inputFiles[i] }, 
                            tmpFile, 
                            null,
                            bwCompr_itext, 
                            clrCompr_itext, 
                            ImageOutputUtils.AnnotationsOutput.NOBURN, 
                            jpegQuality_itext, 
                            false,
                            false, 
                            getPdfProducer(), 
                            ImageOutputUtils.ImageFormat.PDF.getPDFAConformance());
                    
                    // Every page made by pdfBox counts here, including a single-page input that
                    // never retried Nuance.
                    errorCount++; //add page w/o text to errors so far
                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("Created single page NON-searchable PDF %s in %d ms, errorCount=%d", 
                            tmpFiles.get(i).getAbsolutePath(), 
                            System.currentTimeMillis() - pageStart, 
                            errorCount));                    
                    }
                }
                
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("%d searchable PDFs created in %d ms", inputFiles.length, System.currentTimeMillis() - start));
                }                
                
                //Merge all PDFs into one
                long mergeStart = System.currentTimeMillis();
                // PDF/A conformance is set only at merge time. Single pages made by pdfBox above
                // always use the plain PDF conformance.
                ImageOutputUtils.ImageFormat pdf = pdfa ? ImageOutputUtils.ImageFormat.PDFA1b : ImageOutputUtils.ImageFormat.PDF;
                PdfBoxUtils.mergePdfFiles(tmpFiles, outputFile, pdf.getPDFAConformance(), getPdfProducer());
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Merged into single PDF file in %d ms", System.currentTimeMillis() - mergeStart));
                }
                
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("%d page searchable PDF created, total time %d ms", inputFiles.length, System.currentTimeMillis() - start));
                }                                
                if (errorCount > 0) {
                    logger.warn(String.format("searchable PDF %s has total %d pages and %d have no text", outputFile.getAbsolutePath(), inputFiles.length, errorCount));
                }
                
                ////////////// END merge pages with/without text                
                
            } finally {
                FileUtils.deleteTempDir(tmpDir);
            }
        }     
        
    }    
    
    
    /**
     * Built on first use and cached for all later PDFs.
     */
    private static String getPdfProducer() {
        if (pdfProducer == null) {
            pdfProducer = String.format("%s v%s", Brand.getInstance().getString(Brand.PRODUCT_NAME), ConfigConst.VERSION);
        }
        return pdfProducer;
    }
    
    
    /**
     * Recoverable means the next page may still succeed. That covers soft or hard timeouts, an
     * OperationException caused by a NuanceException, and any DispatcherException. Everything else
     * aborts the whole PDF. Timeouts are checked first, so they count as recoverable whatever
     * their cause.
     */
    private static boolean canContinueAfterNuanceError(Exception ex) {
        if (ex instanceof OperationSoftTimeoutException || ex instanceof OperationHardTimeoutException) {
            // can retry because it could be another page that timed out
            return true;
        }
        else if (ex instanceof OperationException) {
            Throwable cause = ((OperationException)ex).getCause();
            if (cause instanceof NuanceException) {
                return true;
            }
        }
        else if (ex instanceof DispatcherException) {
            return true;
        }
        
        return false;
    }
    
    
    
    /**
     * Reads homeDir, isDevEnv and dispConfig, which initialize sets. Creating it before initialize
     * has run leaves homeDir and dispConfig null.
     */
    public static class ReleaseWorkerHelper implements WorkerHelper {
        
        private final Set<String> classpath = new HashSet<>(); 
        private final Set<String> jnaDirs = new HashSet<>();
        private final Set<String> jvmOptions = new HashSet<>();
        
        public ReleaseWorkerHelper() throws IOException {
            logger.debug("Creating instance of ReleaseWorkerHelper");
            
            if (isDevEnv) {
                File classes = new File(homeDir, "build" + File.separator + "classes");
                classpath.add(classes.getAbsolutePath());

                File lib = new File(homeDir, "build" + File.separator + "released" + File.separator + "lib");
                classpath.add(lib.getAbsolutePath() + File.separator + "*");
                            
            } else {
                
                //In production, use the "released.jar"
                File released = new File(homeDir, "released.jar");
                classpath.add(released.getAbsolutePath());

                File lib = new File(homeDir, "lib");
                classpath.add(lib.getAbsolutePath() + File.separator + "*");
                
            }
            
            logger.info(String.format("Classpath for %s is: %s", "release workers", classpath));
            
            //Where should JNA find its native libs?
            String JNA_LIB_PATH = "jna.library.path";
            String jnaPathStr = System.getProperty(JNA_LIB_PATH);            
            // A jna.library.path that is already set is used as is. A path is built only when it
            // is absent.
            if (jnaPathStr == null) {
                File jnaPath = null;
                //Use the ld in nuance dist if this is a dev environment
                if (isDevEnv && OsUtils.isPlatform(OsUtils.OperatingSystemType.WINDOWS)) {
                    // This relative path resolves against the working directory, not homeDir.
                    jnaPath = new File("../nuance-lib-windows/dist/Debug/win32-x86-64");
                }
                else {
                    jnaPath = new File(homeDir, "nativelib");                    
                }
                // If the directory is missing, jnaPathStr stays null and workers get no JNA
                // directories at all.
                if (jnaPath.exists()) {
                    // The native lib directory goes before java.library.path, so its libraries are
                    // found first.
                    jnaPathStr = jnaPath.getCanonicalPath() + File.pathSeparator + System.getProperty("java.library.path");
                    logger.info("Constructed JNA Library Path as: " + jnaPathStr);
                }
                else {
                    logger.warn("nativelib directory does not seem to exist: " + jnaPath.getAbsolutePath());
                }
            } else {
                logger.info("Using provided JNA Library Path: " + jnaPathStr);
            }
            
            if (jnaPathStr != null) {
                // Kept in a set, so duplicate directories collapse to one.
                String[] dirs = jnaPathStr.split(File.pathSeparator);              
                jnaDirs.addAll(Arrays.asList(dirs));
            }
            logger.info(String.format("JnaLibraryPath for %s is: %s", "release workers", jnaDirs));
            
            /*
             * Should we pass any special options to JVM in the worker process.
             * For example if we use --add-opens then we should 
             * have similar options in the worker process
             */
            
            // 1. from server command line
            
            RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
            List<String> jvmArgs = runtimeMXBean.getInputArguments();
            for (String jvmArg : jvmArgs) {
                // Only --add-opens options are forwarded. Other server JVM options don't reach
                // workers.
                if (jvmArg.startsWith("--add-opens")) {
                    jvmOptions.add(jvmArg);
                }
            }

            // 2. from server configuration
            
            String jvmOptStr = dispConfig.getDispatcherWorkerJvmOptions();
            
            // 3. imagenio setting
            
            // always pass the server's imagenio value to the worker JVM
            String imagenioSysProp = String.format("-D%s=%s", "imagenio", FreeImageHelper.getNIOMethod().name().toLowerCase());
            // The imagenio property is always appended, so workers use the same NIO method as the
            // server. An unset option string falls back to "", which leaves a leading space.
            jvmOptStr = jvmOptStr == null ? imagenioSysProp : jvmOptStr + " " + imagenioSysProp;
            
            // One set element per option, so that each reaches the worker as its own argument.
            jvmOptions.addAll(Arrays.asList(jvmOptStr.trim().split("\\s+")));
            logger.info(String.format("Jvm options for %s are: %s", "release workers", jvmOptions));
        }
        
        @Override
        public Set<String> getJnaLibraryPath() {
            return jnaDirs;
        }

        @Override
        public Set<String> getClasspath() {
            return classpath;
        }
        
        @Override
        public Set<String> getJvmOptions() {
            return jvmOptions;
        }
        
        @Override
        public String getHandlerClassName() {
            //The worker process will create an instance of this class and use it to handle all worker related operations
            return ReleaseWorkerHandler.class.getName();
        }
    }
    
}
