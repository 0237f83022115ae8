/*
 * Receives Box skill invocations on an embedded HTTP servlet, checks their HMAC signature, and
 * stores each one as a PENDING database row. Background threads then carry it forward: the fetcher
 * downloads the file and wakes the batcher, whose callback runs createNewBatch and then
 * postProcess, or handleFailure if anything throws. Database rows, reached through HibernateUtil,
 * are the state shared between the servlet and both threads, and the inherited retryRecs map holds
 * in-memory retry counters. start must have run before any request is stored, because
 * addNewSkillToDb calls fetcher.wakeup.
 */
package scanserver.importd.sources;

import com.miriria.importd.box.BoxMetadataUtils;
import com.miriria.importd.box.skill.BoxFileFetcher;
import com.miriria.importd.box.skill.BoxSkillBatcher;
import com.miriria.importd.box.skill.db.BoxSkillDAO;
import com.miriria.importd.persist.HibernateUtil;
import com.miriria.importd.sources.DocumentSource;
import com.miriria.importd.sources.DocumentSourceConfiguration;
import com.miriria.importd.sources.DocumentSourceException;
import com.miriria.importd.sources.ImportEngine;
import com.miriria.importd.sources.ImportException;
import com.owlike.genson.Genson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.slf4j.bridge.SLF4JBridgeHandler;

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

import scanserver.importd.IHttpEmbeddedServer;
import scanserver.importd.ImportEngineImpl;

public class BoxSkillSource extends DocumentSource<BoxSkillSourceConfiguration> implements IHttpEmbeddedServer {

    private static final Logger LOG = Logger.getLogger(BoxSkillSource.class);
    /**
     * Maps each servlet to its URL patterns; the single skill servlet is registered under the
     * empty pattern, and the map is handed out as-is by getServletMappings.
     */
    private final HashMap<Servlet, String[]> servletMappings = new HashMap<>();
    private Properties importdProperties;
    private BoxFileFetcher fetcher;
    private BoxSkillBatcher batcher;

    /**
     * The servlet is created and registered here, before start, so it exists as soon as the source
     * is constructed.
     */
    public BoxSkillSource(ImportEngine engine) throws IOException {
        super(engine);
        servletMappings.put(getBoxSkillServlet(), new String[]{""});
    }

    @Override
    public Map<Servlet, String[]> getServletMappings() {
        return servletMappings;
    }

    /**
     * expiresIn is in seconds and becomes an absolute expiry in milliseconds; e.g. now = 1,000,000
     * ms and expiresIn = 3600 gives 1,000,000 + 3,600,000 = 4,600,000. The row starts PENDING with
     * last retry timestamp 0 and retry count 0. A RuntimeException from the save is logged and
     * rethrown, so the fetcher is not woken and the exception propagates out of doPost.
     */
    private void addNewSkillToDb(String skillId, String invocationId, String fileId, String parentId,
            String name, String accessToken, long expiresIn, String writeAccessToken) {
        long now = (new Date()).getTime();
        final BoxSkillDAO skill = new BoxSkillDAO(skillId, invocationId, fileId, parentId, name,
                accessToken, writeAccessToken, now, now + expiresIn * 1000L, BoxSkillDAO.Status.PENDING, 0L, 0);
        try {
            HibernateUtil.doWork(new Function<Session, Void>() {
                @Override
                public Void apply(Session session) {
                    session.save(skill);
                    return null;
                }
            }, String.format("Added new skill in DB, for file with id %s", fileId));
            // Wakes the download thread so it can pick up the new row.
            fetcher.wakeup();
        } catch (RuntimeException re) {
            LOG.warn(re);
            throw re;
        }
    }

    private HttpServlet getBoxSkillServlet() {
        LOG.info("Setting up listening server...");
        return new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
                    IOException {
                // req.getSession() creates an HTTP session if the request has none.
                LOG.info(String.format("New POST request with id %s from host %s", req.getSession().getId(), req.
                        getServerName()));
                // the whole body: Box signs all of its bytes
                byte[] body = req.getInputStream().readAllBytes();
                // The signature is checked on the raw bytes before any JSON parsing, so a refused
                // request never reaches the parser or the database.
                if (!isSignedByBox(req, body)) {
                    LOG.warn("Refused a skill invocation that is not signed with the source's signature keys.");
                    resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }
                // decoded as getReader() decodes: the request's charset, else the servlet default
                String jsonStr = new String(body, req.getCharacterEncoding() != null ? req.getCharacterEncoding()
                        : "ISO-8859-1");
                Genson genson = new Genson();
                // Each lookup below calls toString on a nested value, so a payload missing any of
                // these keys ends the request with a NullPointerException before anything is
                // stored.
                HashMap<String, Object> map = (HashMap<String, Object>) genson.deserialize(jsonStr, Map.class);
                String invocationId = map.get("id").toString();

                HashMap<String, Object> skill = (HashMap<String, Object>) map.get("skill");
                String skillId = skill.get("id").toString();

                HashMap<String, Object> source = (HashMap<String, Object>) map.get("source");
                String sourceId = source.get("id").toString();
                String name = source.get("name").toString();

                HashMap<String, Object> parent = (HashMap<String, Object>) source.get("parent");
                String parentId = parent.get("id").toString();

                HashMap<String, Object> token = (HashMap<String, Object>) map.get("token");
                HashMap<String, Object> read = (HashMap<String, Object>) token.get("read");
                String accessToken = read.get("access_token").toString();
                // The expiry is parsed from the value's string form, so it must read as a whole
                // number of seconds, as addNewSkillToDb expects.
                Long expiresIn = Long.parseLong(read.get("expires_in").toString());
                HashMap<String, Object> write = (HashMap<String, Object>) token.get("write");
                String writeAccessToken = write.get("access_token").toString();

                HashMap<String, Object> event = (HashMap<String, Object>) map.get("event");
                HashMap<String, Object> eventCreatedBy = (HashMap<String, Object>) event.get("created_by");
                // The returned value is discarded; only name is used.
                eventCreatedBy.get("type").toString();
                String createdByName = eventCreatedBy.get("name").toString();
                
                LOG.debug(String.format("Checking if event creator user %s is in the ignore list.", createdByName));
                // Names compare exactly and case-sensitively. The list comes from splitting the
                // configured string on commas without trimming, so "a, b" yields " b", which never
                // equals "b". A match returns without storing anything, leaving the default
                // response.
                for(String username : getConfiguration().getIgnoreFromUsers()) {
                    LOG.debug(String.format("comparing it with ignored user %s.", username));
                    if(createdByName.equals(username)) {
                        LOG.info(String.format("Skill event was triggered by ignored Box user %s. Ignoring.", username));
                        return;
                    }
                }
                
                // The Box source file id is stored as the row's file id.
                addNewSkillToDb(skillId, invocationId, sourceId, parentId, name, accessToken, expiresIn,
                        writeAccessToken);

            }

        };
    }

    /**
     * Whether the request carries Box's signature (Base64 of the HMAC-SHA256 of the body followed by
     * the BOX-DELIVERY-TIMESTAMP header) made with the primary or the secondary key, and its
     * delivery timestamp is at most 10 minutes old.
     */
    private boolean isSignedByBox(HttpServletRequest req, byte[] body) {
        // The header must be an ISO-8601 date-time with an offset. A missing or unparseable value,
        // or one more than 10 minutes before now, is refused; e.g. received at 12:15 with a
        // timestamp of 12:04, which is before 12:05, returns false.
        String timestamp = req.getHeader("BOX-DELIVERY-TIMESTAMP");
        try {
            if (timestamp == null || OffsetDateTime.parse(timestamp).isBefore(OffsetDateTime.now().minusMinutes(10))) {
                return false;
            }
        } catch (DateTimeParseException e) {
            return false;
        }
        // The primary key is tried first and the secondary only if that fails, so either signature
        // alone is enough.
        return signatureMatches(getConfiguration().getPrimarySignatureKey(), body, timestamp,
                req.getHeader("BOX-SIGNATURE-PRIMARY"))
                || signatureMatches(getConfiguration().getSecondarySignatureKey(), body, timestamp,
                        req.getHeader("BOX-SIGNATURE-SECONDARY"));
    }

    /**
     * An unset key reads back as "" from the configuration, so it is rejected here and can never
     * match. The MAC covers the body bytes and then the timestamp's UTF-8 bytes, in that order,
     * and its Base64 text is compared to the header with MessageDigest.isEqual.
     */
    private static boolean signatureMatches(String key, byte[] body, String timestamp, String signature) {
        if (key.isEmpty() || signature == null) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            mac.update(body);
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(timestamp.getBytes(StandardCharsets.UTF_8)));
            return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                    signature.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            // HmacSHA256 is a standard JCA algorithm and empty keys are excluded above, so a
            // security exception here is reported as an unchecked error rather than a refusal.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void start() throws DocumentSourceException {
        //init db

        try {
            // The database must be ready before the batcher and fetcher start, since both read and
            // write skill rows. If it fails, neither thread is created.
            HibernateUtil.initialize();
        } catch (Exception e) {
            throw new DocumentSourceException("Failed to initialize H2 database.", e);
        }

        //init batcher
        batcher = new BoxSkillBatcher(new BoxSkillBatcher.CreateBatchCallback() {
            @Override
            public boolean createBatch(BoxSkillDAO skill) {
                try {
                    createNewBatch(getJob(), skill);
                    postProcess(skill);
                    return true;
                } catch (Throwable e) {
                    LOG.error(String.format("Error when trying to createNewBatch for file %s", skill.
                            getFilename()));
                    LOG.error(e);
                    try {
                        handleFailure(skill);
                    } catch (DocumentSourceException e2) {
                        LOG.error(e2);
                    }
                    return false;
                }
            }
        });
        // The batcher is created and started before the fetcher, so the download listener's
        // batcher.wakeup always has an instance.
        batcher.start();

        //init fetcher
        fetcher = new BoxFileFetcher(getConfiguration().getDownloadDirectory(),
                new BoxFileFetcher.OnFileDownloadedListener() {
            @Override
            public void onFileDownloaded(BoxSkillDAO skill, String path) {
                LOG.info(String.format("File downloaded: %s (db id: %d)", path, skill.getId()));
                // The downloaded marker is written to Box only when the configuration enables
                // metadata, using the write token stored with the skill.
                if (getConfiguration().shouldAddMetadata()) {
                    BoxMetadataUtils.addDownloadedMetadata(skill.getWriteAccessToken(),
                            skill.getFileId(), "boximport.status", "downloaded");
                }
                batcher.wakeup();
            }
        });
        fetcher.start();
        
        // Existing root java.util.logging handlers are removed first so log records are not
        // printed twice once they are routed through SLF4J.
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();

    }

    @Override
    public void stop() {
        // The fetcher stops first so it cannot wake the batcher afterwards. An exception from
        // fetcher.stop skips batcher.stop, but the database is shut down in every case.
        try {
            fetcher.stop();
            batcher.stop();
        } catch (Exception e) {
            LOG.error("Failed to shutdown fetcher and/or batcher threads", e);
        }
        HibernateUtil.shutdown();
    }
    
    

    @Override
    protected File getIgnoreFile() {
        throw new UnsupportedOperationException("Not supported yet.");  
    }

    @Override
    protected List<String> getIgnoreFileCommentLines() {
        throw new UnsupportedOperationException("Not supported yet.");  
    }
    
    
    /**
     * Turns one downloaded file into one batch inside an engine transaction. It is synchronized,
     * so this source builds one batch at a time. Job script hooks run at batch creation, pre-scan,
     * post-scan and before close, each only when an executor exists. Every path out either commits
     * or rolls back the transaction, except the pre-scan abort, which rolls back and returns
     * normally.
     */
    protected synchronized void createNewBatch(Job job, final BoxSkillDAO item) throws DocumentSourceException {
        long trxStart = System.currentTimeMillis();
        ProcessImpl proc = null;
        boolean preScanAbort = false;
        try {
            // From here on, proc is non-null, which is what the catch block checks before rolling
            // back.
            proc = getEngine().startBatchTransaction(job.getId());
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Started TRX %d in process %d", proc.getTrxId(), proc.getId()));
            }
            Batch batch = newBatch(job);
            // These properties record the source name, its type, the download directory and the
            // Box parent folder id on the batch.
            Map<String, String> batchProperties = new HashMap();
            batchProperties.put("sys.importd.source.name", getConfiguration().getName());
            batchProperties.put("sys.importd.source.type", "boxskill");
            batchProperties.put("sys.importd.boxskill.dir", getConfiguration().getDownloadDirectory());
            batchProperties.put("sys.importd.boxskill.parentid", item.getParentId());
            batch.addProperties(batchProperties);
            // JobScript
            String jobScript = (job.getScript() != null 
                    && !job.getScript().trim().isEmpty()) ? job.getScript() : null;
            final ScriptExecutor scriptExec = createJobScriptExecutor(jobScript);
            final TCContext tcctx = new TCContext.TCRWContext(null, RuntimeEnv.importd);
            final ScanProfile scanProfile = getScanProfile(job);
            File tmpDir = null;
            try {
                // Page images are written under this temporary directory, which the inner finally
                // deletes whether the import succeeded or not.
                tmpDir = FileUtils.createTempDir();
                if (scriptExec != null) {
                    callJobScriptBatchCreated(scriptExec, tcctx, batch);
                }
                JobScriptResult.PreScanResult jsPreScan = null;
                if (scriptExec != null) {
                    jsPreScan = callJobScriptPreScan(scriptExec, tcctx, batch);
                    // The flag is set before throwing so the outer catch knows to return quietly
                    // after its rollback.
                    preScanAbort = jsPreScan.isAbortOp();
                    if (preScanAbort) {
                        throw new DocumentSourceException("Job script preScan instructed abort");
                    }
                }
                ImportdFilePageProducer pageProducer = new ImportdFilePageProducer(batch, getEngine().getLicense(),
                        this, tcctx, scriptExec, proc);
                pageProducer.setScanProfile(scanProfile);
                // Batch separation is off and a single FileImportInfo is supplied, so the whole
                // Box file goes into this one batch.
                pageProducer.setApplyBatchSeparations(false);
                pageProducer.setOutputPath(tmpDir.getAbsolutePath() + File.separator);
                if (jsPreScan != null) {
                    pageProducer.setAllowedExtensions(jsPreScan.getAllowedExtensions());
                    pageProducer.addScanTimeBarcodeDetection(jsPreScan.getDetectBarcodeTypesWhileScanning());
                    batch.setBarcodeDetectionSides(jsPreScan.getDetectBarcodesOnPageSides());
                    batch.setBarcodeReaderSettings(jsPreScan.getBarcodeReaderSettings());
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Processing box skill item with - dbId: %d, fileId: %s, filename: %s",
                            item.getId(), item.getFileId(), item.getFilename()));
                }
                ScanError res = ScanError.NONE;
                try {
                    File file = new File(item.getDownloadPath());
                    FileType ft = FileType.detect(file);
                    LOG.debug(String.format("Filetype detected as: %s", ft.toString()));
                    FileImportInfo fii = new FileImportInfo(file, false, false, new HashMap<String, String>(),
                            false, item.getFilename(), ft, false);
                    pageProducer.setFileImportInfos(Collections.singletonList(fii));
                    res = pageProducer.acquire(-1);
                } catch (Exception ex) {
                    throw ex;
                }
                if (scriptExec != null) {
                    callJobScriptPostScan(scriptExec, tcctx, batch);
                }
                // With no pages the transaction is rolled back instead of committed, but the row
                // is still marked DONE below and the caller still runs postProcess. The Box file
                // name and id are set on the first document only.
                if (batch.getPageCount() > 0) {
                    ((Document) batch.getDocuments().get(0)).setProperty("sys.boximport.filename", item.getFilename());
                    ((Document) batch.getDocuments().get(0)).setProperty("sys.boximport.boxfileid", item.getFileId());
                    if (scriptExec != null) {
                        callJobScriptBatchWillClose(scriptExec, tcctx, batch);
                    }
                    batch.setLastScannerName(ImportEngineImpl.getLastScannerNameProperty(
                            getConfiguration().getName()));
                    long batchId = getEngine().saveBatchAndCommitTransaction(batch, proc);
                    LOG.info("Saved batch with ID " + batchId);
                } else {
                    LOG.info("Nothing to import, rolling back transaction.");
                    getEngine().rollbackBatchTransaction(proc);
                }
                // The DONE status is saved in both the commit and the rollback branches.
                item.setStatus(BoxSkillDAO.Status.DONE);
                HibernateUtil.doWork(new Function<Session, Void>() {
                    @Override
                    public Void apply(Session session) {
                        session.update(item);
                        return null;
                    }
                }, String.format("Updating status to DONE for file with file id %s", item.getFileId()));
            } finally {
                // Disposal and temp-dir cleanup happen before the outer catch rolls back, so they
                // run even when the import throws.
                if (scriptExec != null) {
                    scriptExec.dispose();
                }
                if (tmpDir != null) {
                    FileUtils.deleteTempDir(tmpDir);
                }
            }
        } catch (Exception ex) {
            // DocumentSourceException and FileUploadException are not logged here; all other
            // exceptions are logged before being wrapped.
            if (!(ex instanceof DocumentSourceException)
                    && !(ex instanceof DocumentSource.FileUploadException)) {
                LOG.error("Error while creating / saving batch", ex);
            }
            // A failed rollback is only logged; the original exception still determines the
            // outcome.
            if (proc != null) {
                LOG.debug(String.format("Rolling back TRX %d in process %d", proc.getTrxId(), proc.getId()));
                try {
                    getEngine().rollbackBatchTransaction(proc);
                } catch (ImportException ex1) {
                    LOG.error("Failed to rollback transaction", ex1);
                }
            }
            // On a pre-scan abort the method returns normally, so the batcher callback goes on to
            // postProcess and the skill ends as DONE rather than retrying.
            if (preScanAbort) {
                return;
            }
            if (ex instanceof DocumentSourceException) {
                throw (DocumentSourceException) ex;
            }
            // Everything else surfaces as a DocumentSourceException, which the batcher callback
            // catches and passes to handleFailure.
            throw new DocumentSourceException("Error while creating / saving batch", ex);
        } finally {
            if (LOG.isDebugEnabled() && proc != null) {
                long now = System.currentTimeMillis();
                LOG.debug(String.format("Done with TRX %d in process %d, total time %d ms", proc.
                        getTrxId(),
                        proc.getId(), (now - trxStart)));
            }
        }
    }

    //set status done & delete or move the file
    protected void postProcess(BoxSkillDAO skill) throws DocumentSourceException {
        // The DONE status is saved before the file action runs. Only Delete and MoveToDirectory
        // are accepted; any other action throws after the status is set, and the callback then
        // runs handleFailure.
        updateSkillStatus(skill, BoxSkillDAO.Status.DONE);
        DocumentSourceConfiguration.PostProcessItemAction postProcessAction = getConfiguration().getSuccessAction();
        File skillFile = new File(skill.getDownloadPath());
        // Handle file-based post-process actions.
        if (postProcessAction == DocumentSourceConfiguration.PostProcessItemAction.Delete) {
            deleteFile(skillFile);
        } else if (postProcessAction == DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory) {
            moveFile(skillFile, getConfiguration().getSuccessMoveToFolder());
        } else {
            throw new DocumentSourceException(
                    "Unknown value for SuccessAction: " + postProcessAction);
        }
    }

    /**
     * Counts failures per database id and marks the skill RETRYING until the configured limit is
     * passed, then FAILED with the failure action applied. With maxRetries = 2 and a stored count
     * of 0, the first failure makes the counter 1, then 2, both RETRYING; the third makes it 3,
     * which is over 2, so it becomes permanent. With maxRetries of 0 or less, the first failure is
     * permanent.
     */
    protected void handleFailure(BoxSkillDAO skill) throws DocumentSourceException {
        LOG.debug("INSIDE HANDLE FAILURE");
        int maxRetries = getConfiguration().getMaxRetries();
        String retryId = "" + skill.getId();
        boolean permanentFailure = true;
        if (maxRetries > 0) {
            // The first failure seen for an id seeds the in-memory counter from the persisted
            // retry count, so counting continues from the database after a restart.
            if (!retryRecs.containsKey(retryId)) {
                BoxSkillDAO updatedSkill = HibernateUtil.doWork(
                        new Function<Session, BoxSkillDAO>() {
                    @Override
                    public BoxSkillDAO apply(Session session) {
                        // getSingleResult throws if no row or more than one row has this id.
                        return (BoxSkillDAO) (session.createQuery(
                                "from BoxSkillDAO where id = :id")
                                .setInteger("id", skill.getId()).getSingleResult());
                    }
                }, String.format("Trying to retrieve skill with id %d", skill.getId()));
                RetryRec rr = new RetryRec(retryId);
                rr.retries = updatedSkill.getRetryCount();
                retryRecs.put(retryId, rr);
            }
            RetryRec retryRec = retryRecs.get(retryId);
            // The counter is incremented before the comparison, so it counts the current failure.
            if (++retryRec.retries <= maxRetries) {
                LOG.debug("\nRetry #" + retryRec.retries);
                final long now = (new Date()).getTime();
                // The persisted retry count is advanced alongside the in-memory counter, and the
                // last retry time is stored in epoch milliseconds.
                HibernateUtil.doWork(new Function<Session, Void>() {
                    @Override
                    public Void apply(Session session) {
                        skill.setStatus(BoxSkillDAO.Status.RETRYING);
                        skill.setRetryCount(skill.getRetryCount() + 1);
                        skill.setLastRetryTimestamp(now);
                        session.update(skill);
                        return null;
                    }
                }, String.format("Updating status to RETRYING for file with file id %s and setting last retry time to %d",
                        skill.getFileId(), now));
                permanentFailure = false;
            }
        }
        if (permanentFailure) {
            updateSkillStatus(skill, BoxSkillDAO.Status.FAILED);
            LOG.info(String.format("Skill %s (%s) has failed %d times to import, treating as permanent failure.",
                    skill.getFileId(), skill.getFilename(), maxRetries + 1));
            DocumentSourceConfiguration.PostProcessItemAction permFailureAction = getConfiguration().getFailureAction();
            File skillFile = new File(skill.getDownloadPath());

            if (permFailureAction == DocumentSourceConfiguration.PostProcessItemAction.Delete) {
                LOG.debug("\n\nACTION WAS DELETE\n");
                deleteFile(skillFile);
            } else if (permFailureAction == DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory) {
                LOG.debug("\n\nACTION WAS MOVE\n");
                moveFile(skillFile, getConfiguration().getFailureMoveToFolder());
            } else {
                throw new DocumentSourceException("Unknown value for FailureAction: "
                        + permFailureAction);

            }
            // The retry record is dropped only after the failure action succeeds. If the action
            // throws, the record stays and the next failure for this id counts on from it.
            retryRecs.remove(retryId);
        }
    }
    
    /**
     * Sets the status on the given object and saves it with session.update.
     */
    private void updateSkillStatus(final BoxSkillDAO skill, final BoxSkillDAO.Status status) {
        skill.setStatus(status);
        HibernateUtil.doWork(new Function<Session, Void>() {
                    @Override
                    public Void apply(Session session) {
                        session.update(skill);
                        return null;
                    }
                }, String.format("Updating status to %s for file with file id %s", status.toString(), skill.getFileId()));
    }
    
    /**
     * The destination must be an existing directory, otherwise a RuntimeException is thrown. The
     * file keeps its name under that directory. A failed rename or a SecurityException is only
     * logged, so callers carry on as if the move worked.
     */
    private void moveFile(File file, String destinationStr) {
        File destination = new File(destinationStr);
                if (!destination.isDirectory()) {
                    throw new RuntimeException(String.format("Directory set as \"move in case of failure\" is not a directory: %s", destinationStr));
                }
                String newPath = destination.getAbsolutePath() + File.separator + file.getName();
                try {
                    File newFile = new File(newPath);
                    if (!file.renameTo(newFile)) {
                        LOG.error(String.format("Failed to move file %s to %s", 
                                file.getAbsolutePath(), newPath));
                    }
                } catch (SecurityException e) {
                    LOG.error(String.format("Security Exception when trying to move file %s to %s", 
                            file.getAbsolutePath(), newPath), e);
                }
    }
    
    /**
     * A failed delete or a SecurityException is only logged, never thrown.
     */
    private void deleteFile(File file) {
        try {
            if (!file.delete()) {
                LOG.error(String.format("Failed to delete file %s", file.getAbsolutePath()));
            }
        } catch (SecurityException e) {
            LOG.error(String.format("Security Exception when trying to delete file %s", 
                            file.getAbsolutePath()), e);
        }
    }
}
