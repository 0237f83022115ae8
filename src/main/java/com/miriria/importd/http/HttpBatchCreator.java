/*
 * Turns a posted application into a saved batch and answers with a JSON string holding status,
 * message and batchId. create looks up the named job and opens a batch transaction for it. It then
 * makes a new batch from the document source, runs the job-script hooks, copies the application's
 * ids, metadata and image list into batch properties, and saves and commits. The lookup,
 * transaction, script and save failures are not thrown: each comes back as an ERROR response with
 * a null batchId, and once the transaction is open it is rolled back first. setDocumentSource must
 * be called before create, which uses the source for the batch, the script executor and the hooks.
 */
package com.miriria.importd.http;

import com.miriria.importd.http.models.Application;
import com.miriria.importd.http.models.Metadata;
import com.miriria.importd.http.servlets.HttpJsonUtils;
import com.miriria.importd.sources.DocumentSource;
import com.miriria.importd.sources.ImportEngine;
import com.miriria.importd.sources.ImportException;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.model.Batch;
import scanclient.model.Job;
import scanclient.tc.model.objectimpl.TCContext;

import daltetec.model.RuntimeEnv;
import daltetec.model.workflow.ProcessImpl;
import daltetec.scripting.JobScriptResult;
import daltetec.scripting.ScriptExecutor;
import daltetec.scripting.ScriptingException;

public class HttpBatchCreator {

    /**
     * Keys of the batch properties written in create; each metadata entry gets the metadata key
     * plus a dot and the entry name.
     */
    public static final String PROP_NAME_HTTP_APPLICATION_APPLICATION_ID = "http.application.applicationId";
    public static final String PROP_NAME_HTTP_APPLICATION_JOB_NAME = "http.application.jobName";
    public static final String PROP_NAME_HTTP_APPLICATION_METADATA = "http.application.metadata";
    public static final String PROP_NAME_HTTP_APPLICATION_IMAGES = "http.application.images";

    private static final Logger LOG = LogManager.getLogger(HttpBatchCreator.class);

    private final ImportEngine importEngine;
    /**
     * Assigned after construction through setDocumentSource; create dereferences it, so it must be
     * set before the first call.
     */
    private DocumentSource<?> documentSource;

    public HttpBatchCreator(ImportEngine importEngine){
        this.importEngine = importEngine;
    }

    public void setDocumentSource(DocumentSource<?> documentSource) {
        this.documentSource = documentSource;
    }

    /**
     * A result with status OK carries the committed batch id; every handled failure carries status
     * ERROR, a message naming the failing step and a null batchId.
     */
    public String create(Application application) {
        Job job = null;
        try {
            job = importEngine.getJobByName(application.getJobName());
            // A missing or unpublished job is rejected before any transaction is opened, so
            // nothing needs rolling back on this path.
            if(job == null || !job.isPublished()){
                Map<String, Object> responseMap = new HashMap<>();
                responseMap.put("status", "ERROR");
                responseMap.put("message", "Must supply a Published Job in order to create a new Batch");
                responseMap.put("batchId", null);
                return HttpJsonUtils.serialize(responseMap);
            }
        } catch (ImportException e) {
            // return result, including error
            Map<String, Object> responseMap = new HashMap<>();
            responseMap.put("status", "ERROR");
            // Lookup errors keep the job name and the exception message in the response text.
            responseMap.put("message", "Error while trying to get job by name (" + application.getJobName() + "): " + e.getMessage());
            responseMap.put("batchId", null);
            return HttpJsonUtils.serialize(responseMap);
        }

        ProcessImpl proc = null;
        try {
            // job is non-null here because the null case returned above; the returned process is
            // the transaction handle passed to every later rollback and to the final commit.
            proc = importEngine.startBatchTransaction(job.getId());

        } catch (ImportException e) {
            // return result, including error
            Map<String, Object> responseMap = new HashMap<>();
            responseMap.put("status", "ERROR");
            responseMap.put("message", "Error while starting Batch Transaction of id (" + job.getId() + "): " + e.getMessage());
            responseMap.put("batchId", null);
            return HttpJsonUtils.serialize(responseMap);
        }

        // The batch is created only after the transaction is open, so every failure from here on
        // rolls back proc.
        Batch batch = documentSource.newBatch(job);

        String jobScript = job.getScript();
        // A script made only of whitespace is treated as no script, so for example "  " reaches
        // createJobScriptExecutor as null.
        if (jobScript != null && jobScript.trim().isEmpty()) {
            jobScript = null;
        }
        ScriptExecutor scriptExec = null;
        try {
            scriptExec = documentSource.createJobScriptExecutor(jobScript);
        } catch (ImportException e) {
            Map<String, Object> responseMap = new HashMap<>();
            responseMap.put("status", "ERROR");
            responseMap.put("message", "Error while creating JobScriptExecutor: " + e.getMessage());
            responseMap.put("batchId", null);
            try {
                // A failed rollback is only logged; the client still gets the original error.
                importEngine.rollbackBatchTransaction(proc);
            } catch (ImportException ex) {
                LOG.error("Failed to rollback transaction (createJobScriptExecutor)", ex);
            }
            return HttpJsonUtils.serialize(responseMap);
        }
        // One read-write context is shared by all hook calls for this batch.
        TCContext tcctx = new TCContext.TCRWContext(null, RuntimeEnv.importd);

        // The hooks run in a fixed order: batchCreated, preScan, postScan, batchWillClose. The
        // first failing hook, or a preScan that asks to abort, rolls back and returns. With no
        // executor, all four are skipped.
        if (scriptExec != null) {
            try {
                documentSource.callJobScriptBatchCreated(scriptExec, tcctx, batch);
                JobScriptResult.PreScanResult jsPreScan = null;
                boolean preScanAbort = false;
            } catch (ScriptingException e) {
                Map<String, Object> responseMap = new HashMap<>();
                responseMap.put("status", "ERROR");
                responseMap.put("message", "Error while calling JobScriptBatchCreated: " + e.getMessage());
                responseMap.put("batchId", null);
                try {
                    importEngine.rollbackBatchTransaction(proc);
                } catch (ImportException ex) {
                    LOG.error("Failed to rollback transaction (callJobScriptBatchCreated)", ex);
                }
                return HttpJsonUtils.serialize(responseMap);
            }

            try {
                if (documentSource.callJobScriptPreScan(scriptExec, tcctx, batch).isAbortOp()) {
                    // An abort request is turned into a ScriptingException so it takes the same
                    // rollback path as a hook failure; the message then reads "Error while calling
                    // JobScriptPreScan: Job script preScan instructed abort".
                    throw new ScriptingException("Job script preScan instructed abort");
                }
            } catch (ScriptingException e) {
                Map<String, Object> responseMap = new HashMap<>();
                responseMap.put("status", "ERROR");
                responseMap.put("message", "Error while calling JobScriptPreScan: " + e.getMessage());
                responseMap.put("batchId", null);
                try {
                    importEngine.rollbackBatchTransaction(proc);
                } catch (ImportException ex) {
                    LOG.error("Failed to rollback transaction (callJobScriptPreScan)", ex);
                }
                return HttpJsonUtils.serialize(responseMap);
            }
            try {
                documentSource.callJobScriptPostScan(scriptExec, tcctx, batch);
            } catch (ScriptingException e) {
                Map<String, Object> responseMap = new HashMap<>();
                responseMap.put("status", "ERROR");
                responseMap.put("message", "Error while calling JobScriptPostScan: " + e.getMessage());
                responseMap.put("batchId", null);
                try {
                    importEngine.rollbackBatchTransaction(proc);
                } catch (ImportException ex) {
                    LOG.error("Failed to rollback transaction (callJobScriptPostScan)", ex);
                }
                return HttpJsonUtils.serialize(responseMap);
            }
            try {
                documentSource.callJobScriptBatchWillClose(scriptExec, tcctx, batch);
            }catch (ScriptingException e) {
                Map<String, Object> responseMap = new HashMap<>();
                responseMap.put("status", "ERROR");
                responseMap.put("message", "Error while calling JobScriptBatchWillClose: " + e.getMessage());
                responseMap.put("batchId", null);
                try {
                    importEngine.rollbackBatchTransaction(proc);
                } catch (ImportException ex) {
                    LOG.error("Failed to rollback transaction (callJobScriptBatchWillClose)", ex);
                }
                return HttpJsonUtils.serialize(responseMap);
            }
        }
        // Every batch from this endpoint records the same fixed scanner name.
        batch.setLastScannerName("SVC-IMPORT/http");

        long batchId = 0L;
        try {
            // Properties are gathered in a map and added to the batch in one call before saving.
            Map<String, String> batchProperties = new HashMap<>();
            batchProperties.put(PROP_NAME_HTTP_APPLICATION_APPLICATION_ID, application.getApplicationId());
            batchProperties.put(PROP_NAME_HTTP_APPLICATION_JOB_NAME, application.getJobName());
            for (Metadata md : application.getMetadata()) {
                // Each metadata entry becomes its own key, e.g. name "country" with value "DE" is
                // stored as http.application.metadata.country = DE; a repeated name keeps the last
                // value because the map overwrites.
                batchProperties.put(PROP_NAME_HTTP_APPLICATION_METADATA + "." + md.getName(), md.getValue());
            }
            // The whole image list is stored as one JSON string under a single key rather than one
            // key per image.
            batchProperties.put(PROP_NAME_HTTP_APPLICATION_IMAGES, HttpJsonUtils.serialize(application.getImages()));
            batch.addProperties(batchProperties);

            // Saving and committing close the transaction opened earlier; the returned id is what
            // the success response reports.
            batchId = importEngine.saveBatchAndCommitTransaction(batch, proc);
        } catch (ImportException e) {
            Map<String, Object> responseMap = new HashMap<>();
            responseMap.put("status", "ERROR");
            responseMap.put("message", "Error while saving/committing batch transaction: " + e.getMessage());
            responseMap.put("batchId", null);
            try {
                importEngine.rollbackBatchTransaction(proc);
            } catch (ImportException ex) {
                LOG.error("Failed to rollback transaction (saveBatchAndCommitTransaction)", ex);
            }
            return HttpJsonUtils.serialize(responseMap);
        }
        LOG.info("Saved batch with ID " + batchId);

        // Success uses the same three keys as the error responses, with an empty message and the
        // numeric batch id.
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("status", "OK");
        responseMap.put("message", "");
        responseMap.put("batchId", batchId);
        return HttpJsonUtils.serialize(responseMap);
    }

}
