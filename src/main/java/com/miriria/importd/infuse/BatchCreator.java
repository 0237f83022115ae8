/*
 * Creates one batch from a list of downloaded image files for an INFuse document and reports its
 * id and a feedback message. create checks its inputs, opens a batch transaction and sets source
 * properties. It runs the job-script hooks around a page producer that imports the files into a
 * temporary folder, tags the first document with the INFuse document id, then saves, commits and
 * fills in the message template. setDocumentSource must be called first, and postProcess and
 * handleFailure further require that source to be an InfuseSource. Any failure after the
 * transaction opens rolls it back.
 */
package com.miriria.importd.infuse;

import com.google.common.base.Strings;
import com.miriria.importd.infuse.models.BatchCreated;
import com.miriria.importd.infuse.persist.InfuseDocument;
import com.miriria.importd.sources.DocumentSource;
import com.miriria.importd.sources.DocumentSourceException;
import com.miriria.importd.sources.ImportEngine;
import com.miriria.importd.sources.ImportException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.model.Batch;
import scanclient.model.Document;
import scanclient.model.Job;
import scanclient.model.ScanProfile;
import scanclient.tc.model.objectimpl.TCContext;
import scanclient.util.FileType;
import scanclient.util.FileUtils;

import daltetec.model.RuntimeEnv;
import daltetec.model.workflow.ProcessImpl;
import daltetec.scanning.FileImportInfo;
import daltetec.scanning.ScanError;
import daltetec.scripting.JobScriptResult;
import daltetec.scripting.ScriptExecutor;

import scanserver.importd.ImportEngineImpl;
import scanserver.importd.sources.ImportdFilePageProducer;
import scanserver.importd.sources.InfuseSource;
import scanserver.importd.sources.InfuseSourceConfiguration;

public class BatchCreator {
    /**
     * Document property key that holds the INFuse document id on the first document of each saved
     * batch.
     */
    public static final String PROP_NAME_INFUSE_DOCUMENT_ID = "sys.infuse.documentId";
    /**
     * Written as the batch's source type property.
     */
    private static final String IMPORTD_CONFIG_TYPE_INFUSE = "infuse";

    private static final Logger LOG = LogManager.getLogger(BatchCreator.class);

    private ImportEngine importEngine;
    private DocumentSource<?> documentSource;

    public BatchCreator(ImportEngine importEngine) {
        this.importEngine = importEngine;
    }

    public void setDocumentSource(DocumentSource<?> documentSource) {
        this.documentSource = documentSource;
    }

    /**
     * Delegates to the document source, so it fails with a NullPointerException if none has been
     * set.
     */
    public Job getJobForInfuseConfiguration() throws DocumentSourceException {
        return documentSource.getJob();
    }

    /**
     * Returns a BatchCreated for a committed batch, and null when preScan aborts, when the import
     * yields no pages, or when an exception other than DocumentSourceException occurs;
     * DocumentSourceException is rethrown after rollback. Invalid arguments throw
     * IllegalArgumentException before any transaction is opened.
     */
    public BatchCreated create(
            List<File> images,
            String documentId,
            Job job,
            InfuseSourceConfiguration configuration,
            String feedbackToken) throws DocumentSourceException {

        if (documentSource == null) {
            throw new IllegalArgumentException("Assign a DocumentSource first.");
        }
        if (images == null || images.isEmpty()) {
            throw new IllegalArgumentException("No images found to create batch");
        }
        if (Strings.isNullOrEmpty(documentId)) {
            throw new IllegalArgumentException("No related INFuse document specified to create batch");
        }
        if (job == null || !job.isPublished()) {
            throw new IllegalArgumentException("Must supply a Published Job in order to create a new Batch");
        }

        long trxStart = System.currentTimeMillis();
        ProcessImpl proc = null;
        // Declared outside the try so the catch block can tell a preScan abort, which returns
        // null, from other DocumentSourceExceptions, which are rethrown.
        boolean preScanAbort = false;
        try {
            proc = importEngine.startBatchTransaction(job.getId());

            Batch batch = documentSource.newBatch(job);

            Map<String, String> batchProperties = new HashMap<>();
            batchProperties.put("sys.importd.source.name", configuration.getName());
            batchProperties.put("sys.importd.source.type", IMPORTD_CONFIG_TYPE_INFUSE);
            // The INFuse URL and feedback token are stored only when a token is given and the
            // configuration keeps feedback messages open.
            if (null != feedbackToken && configuration.leaveFeedbackMessageOpen()) {
                batchProperties.put("sys.importd.infuse.url", configuration.getInfuseUrl());
                batchProperties.put("sys.importd.infuse.feedback.token", feedbackToken);
            }
            batch.addProperties(batchProperties);

            String jobScript = job.getScript();
            // Whitespace-only scripts count as no script.
            if (jobScript != null && jobScript.trim().isEmpty()) jobScript = null;
            ScriptExecutor scriptExec = documentSource.createJobScriptExecutor(jobScript);
            TCContext tcctx = new TCContext.TCRWContext(null, RuntimeEnv.importd);
            ScanProfile scanProfile = documentSource.getScanProfile(job);

            File tmpDir = null;

            try {
                // The temporary folder is the page producer's output path and is deleted in the
                // inner finally on every exit.
                tmpDir = FileUtils.createTempDir();
                if (scriptExec != null) {
                    documentSource.callJobScriptBatchCreated(scriptExec, tcctx, batch);
                }

                JobScriptResult.PreScanResult jsPreScan = null;
                if (scriptExec != null) {
                    jsPreScan = documentSource.callJobScriptPreScan(scriptExec, tcctx, batch);
                    // Abort is signalled by throwing so the outer catch rolls back; preScanAbort
                    // then makes the method return null instead of rethrowing.
                    preScanAbort = jsPreScan.isAbortOp();
                    if (preScanAbort)
                        throw new DocumentSourceException("Job script preScan instructed abort");
                }

                ImportdFilePageProducer pageProducer = new ImportdFilePageProducer(
                        batch, importEngine.getLicense(), documentSource, tcctx, scriptExec, proc);

                pageProducer.setScanProfile(scanProfile);
                pageProducer.setApplyBatchSeparations(false);
                pageProducer.setOutputPath(tmpDir.getAbsolutePath()+ File.separator);

                // Extension, barcode and reader settings from preScan apply only when a script
                // ran; without one they are left unset here.
                if (jsPreScan != null) {
                    pageProducer.setAllowedExtensions(jsPreScan.getAllowedExtensions());
                    pageProducer.addScanTimeBarcodeDetection(jsPreScan.getDetectBarcodeTypesWhileScanning());
                    batch.setBarcodeDetectionSides(jsPreScan.getDetectBarcodesOnPageSides());
                    batch.setBarcodeReaderSettings(jsPreScan.getBarcodeReaderSettings());
                }

                List<FileImportInfo> fileImportInfos = new ArrayList<>();
                // Sorts the caller's list in place by path name, so the import infos below are
                // built in path order.
                Collections.sort(images);
                for (File image : images) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Processing INFuse document with - documentId: %s, filename: %s",
                                documentId, image.getAbsoluteFile()));
                    }

                    FileType fileType = FileType.detect(image);
                    LOG.debug(String.format("Filetype detected as: %s", fileType.toString()));

                    FileImportInfo fileImportInfo = new FileImportInfo(
                            image,
                            false,
                            false,
                            new HashMap<>(),
                            false,
                            image.getName(),
                            fileType,
                            false
                    );
                    fileImportInfos.add(fileImportInfo);
                }
                pageProducer.setFileImportInfos(fileImportInfos);

                // Any result other than ScanError.NONE stops the import with a
                // DocumentSourceException, which is rethrown after rollback.
                ScanError scanError = pageProducer.acquire(-1);
                if (scanError != ScanError.NONE) {
                    throw new DocumentSourceException("Could not create batch from files.");
                }

                if (scriptExec != null) {
                    documentSource.callJobScriptPostScan(scriptExec, tcctx, batch);
                }

                // With no pages the batch is not saved: the transaction is rolled back below and
                // the method returns null.
                if (batch.getPageCount() > 0) {
                    // Only the first document receives the INFuse document id.
                    Document document = (Document) batch.getDocuments().get(0);
                    document.setProperty(PROP_NAME_INFUSE_DOCUMENT_ID, documentId);

                    if (scriptExec != null) {
                        documentSource.callJobScriptBatchWillClose(scriptExec, tcctx, batch);
                    }

                    batch.setLastScannerName(ImportEngineImpl.getLastScannerNameProperty(configuration.getName()));

                    // The returned id feeds both the ${BatchID} placeholder and the result.
                    long batchId = importEngine.saveBatchAndCommitTransaction(batch, proc);

                    // Evaluate batch success message
                    String messageTemplate = Strings.nullToEmpty(configuration.getFeedbackMessageBatchCreated());
                    // Placeholders are replaced before job.evaluateField sees the text; e.g.
                    // "Batch ${BatchID} with ${FilesCount} files" for 3 images and id 42 becomes
                    // "Batch 42 with 3 files". A null template becomes empty.
                    if (messageTemplate.contains("${FilesCount}")) {
                        messageTemplate = messageTemplate.replace("${FilesCount}", "" + images.size());
                    }
                    if (messageTemplate.contains("${BatchID}")) {
                        messageTemplate = messageTemplate.replace("${BatchID}", "" + batchId);
                    }
                    String message;
                    try {
                        message = job.evaluateField(batch, messageTemplate);
                    } catch (Exception evalEx) {
                        // The batch is already committed, so it is still reported as created.
                        LOG.error("Error while evaluating batch created message for batch " + batchId, evalEx);
                        // Falls back to the template with placeholders already filled in.
                        message = messageTemplate;
                    }

                    BatchCreated batchCreated = new BatchCreated();
                    batchCreated.setBatchId(batchId);
                    batchCreated.setFeedbackMessage(message);


                    LOG.info("Saved batch with ID " + batchId);

                    return batchCreated;
                }

                LOG.info("Nothing to import, rolling back transaction.");
                // This rollback ends the empty-import path; the method then falls through to the
                // final return null.
                importEngine.rollbackBatchTransaction(proc);
            }
            finally {
                if (scriptExec != null) {
                    // The executor is disposed and the temporary folder removed before the outer
                    // catch runs, whatever the outcome.
                    scriptExec.dispose();
                }
                FileUtils.deleteTempDir(tmpDir);
            }
        } catch (Exception ex) {
            // DocumentSourceException and FileUploadException are not logged at error level here;
            // all other exceptions are.
            if (! (ex instanceof DocumentSourceException || ex instanceof DocumentSource.FileUploadException)) {
                LOG.error("Error while creating / saving batch", ex);
            }

            // proc is still null when startBatchTransaction failed, so there is nothing to roll
            // back.
            if (proc != null) {
                LOG.debug(String.format("Rolling back TRX %d in process %d", proc.getTrxId(), proc.getId()));
                try {
                    importEngine.rollbackBatchTransaction(proc);
                }
                catch (ImportException ex1) {
                    LOG.error("Failed to rollback transaction",ex1);
                }
            }

            if (preScanAbort) return null;

            // Other exception types are not rethrown and end in the null return below.
            if (ex instanceof DocumentSourceException) {
                throw (DocumentSourceException)ex;
            }
        } finally {
            // Logs the total transaction time, with "??" in place of the ids when no transaction
            // was started.
            if (LOG.isDebugEnabled()) {
                long now = System.currentTimeMillis();
                LOG.debug(String.format("Done with TRX %s in process %s, total time %d ms",
                        proc != null ? proc.getTrxId() : "??", proc != null ? proc.getId() : "??", now-trxStart));
            }
        }

        return null;
    }

    /**
     * Casts the document source to InfuseSource, so it throws ClassCastException for any other
     * source type.
     */
    public void postProcess(InfuseDocument infuseDocument) throws DocumentSourceException {
        ((InfuseSource)this.documentSource).postProcess(infuseDocument, true);
    }

    /**
     * Same cast as postProcess; passes the document on to the source's failure handling.
     */
    public void handleFailure(InfuseDocument infuseDocument) throws DocumentSourceException {
        ((InfuseSource)this.documentSource).handleFailure(infuseDocument, true);
    }
}
