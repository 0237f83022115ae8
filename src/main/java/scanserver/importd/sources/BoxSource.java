/*
 * Builds one batch from a group of items inside an import engine transaction. createBatch opens
 * the transaction and runs the job script's batchCreated and preScan hooks. It then feeds each
 * item of a BatchItem through a single ImportdFilePageProducer that writes into a temporary
 * directory. After the postScan hook it saves and commits the batch when it has pages, or rolls it
 * back when it has none. On failure the transaction is rolled back, and of all failures only a
 * DocumentSourceException reaches the caller.
 */
package scanserver.importd.sources;

import com.miriria.importd.sources.DocumentSource;
import com.miriria.importd.sources.DocumentSourceException;
import com.miriria.importd.sources.ImportEngine;
import com.miriria.importd.sources.ImportException;
import com.miriria.importd.sources.PollingDocumentSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import scanclient.model.Batch;
import scanclient.model.Job;
import scanclient.model.ScanProfile;
import scanclient.tc.model.objectimpl.TCContext;
import scanclient.util.FileUtils;

import daltetec.boxcrawler.box.BoxManager;
import daltetec.boxcrawler.box.CrawlerException;
import daltetec.model.RuntimeEnv;
import daltetec.model.workflow.ProcessImpl;
import daltetec.scanning.FileImportInfo;
import daltetec.scanning.ScanError;
import daltetec.scripting.JobScriptResult;
import daltetec.scripting.ScriptExecutor;

import scanserver.importd.ImportEngineImpl;

public class BoxSource extends PollingDocumentSource<BoxSourceConfiguration>
{
  private static final Logger LOG = Logger.getLogger(BoxSource.class);
  
  /**
   * Groups the items that go into one batch; createBatch walks this list and may shrink it on user
   * cancellation, so later post-processing sees only the items that were processed.
   */
  protected static class BatchItem
  {
    public List<BoxItem> messages;
    public BatchItem(List<BoxItem> _messages)
    {
      messages = _messages;
    }
  }
  
  /** Wraps a message item together with its id. */
  protected static class BoxItem
  {
    public Object message;
    public String id;
    public BoxItem(Object _message, String _id)
    {
      message = _message;
      id = _id;
    }
  }

  /**
   * Created in the constructor from the configuration's box crawler settings; when that throws
   * CrawlerException the error is only logged and the field stays null.
   */
  private BoxManager boxManager;
  
  public BoxSource(ImportEngine engine)
  {
    super(engine);
    try
    {
      this.boxManager = new BoxManager(
          BoxManager.DB_INIT_MODE.DEFAULT, false, getConfiguration().getBoxCrawlerConfig());
    }
    catch (CrawlerException e)
    {
      LOG.error("Cannot initialize BoxManager.", e);
    }
  }

  @Override
  public void poll() throws DocumentSourceException
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void start() throws DocumentSourceException
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void stop()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  protected File getIgnoreFile()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  protected List<String> getIgnoreFileCommentLines()
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * Each call runs one full transaction: proc, scriptExec and tmpDir are created here and released
   * here, whether the batch is committed, rolled back or aborted.
   */
  protected void createBatch(Job job, BatchItem batchItem) throws DocumentSourceException
  {
    // Start time for the total duration written by the debug log in the outer finally block.
    long trxStart = System.currentTimeMillis();
    
    ProcessImpl proc = null;
    // Lives outside the try so the outer catch can tell an abort requested by the job script from
    // a real error.
    boolean preScanAbort = false;
    try
    {
      proc = getEngine().startBatchTransaction(job.getId());
      if (LOG.isDebugEnabled())
      {
        LOG.debug(String.format("Started TRX %d in process %d",
            proc.getTrxId(), proc.getId()));
      }
      
      Batch batch = newBatch(job);
      
      // A null, empty or whitespace-only script counts as no script, so scriptExec may be null and
      // every hook call below is guarded by a null check.
      String jobScript = (job.getScript() != null && !job.getScript().trim().isEmpty()) ?
          job.getScript() : null;
      ScriptExecutor scriptExec = createJobScriptExecutor(jobScript);
      TCContext tcctx = new TCContext.TCRWContext(null, RuntimeEnv.importd);
      
      File tmpDir = null;
      try
      {
        ScanProfile scanProfile = getScanProfile(job);
        tmpDir = FileUtils.createTempDir();
        if (scriptExec != null)
          callJobScriptBatchCreated(scriptExec, tcctx, batch);
        
        JobScriptResult.PreScanResult jsPreScan = null;
        if (scriptExec != null)
        {
          jsPreScan = callJobScriptPreScan(scriptExec, tcctx, batch);
          // An abort is signalled by throwing; the outer catch rolls back and then returns
          // normally because this flag is set.
          preScanAbort = jsPreScan.isAbortOp();
          if (preScanAbort)
            throw new DocumentSourceException("Job script preScan instructed abort");
        }

        ImportdFilePageProducer pageProducer =
            new ImportdFilePageProducer(batch, getEngine().getLicense(),
              this, tcctx, scriptExec, proc);
        pageProducer.setScanProfile(scanProfile);
        pageProducer.setApplyBatchSeparations(false); //no saved separations for emails
        pageProducer.setOutputPath(tmpDir.getAbsolutePath() + File.separator);
        if (jsPreScan != null)
        {
          pageProducer.setAllowedExtensions(jsPreScan.getAllowedExtensions());
          pageProducer.addScanTimeBarcodeDetection(jsPreScan.getDetectBarcodeTypesWhileScanning());
          batch.setBarcodeDetectionSides(jsPreScan.getDetectBarcodesOnPageSides());
          batch.setBarcodeReaderSettings(jsPreScan.getBarcodeReaderSettings());
        }

        int i = 0;
        // An explicit Iterator is used so that remaining items can be removed in place after a
        // cancellation.
        Iterator<BoxItem> batchMessages = batchItem.messages.iterator();
        while (batchMessages.hasNext())
        {
          BoxItem email = batchMessages.next();
          ++i;
          if (LOG.isDebugEnabled())
          {
            LOG.debug(String.format("Processing email %d/%d",
                i, batchItem.messages.size()));
          }
          
          ScanError res = ScanError.NONE;
          try {
            // get files
            List<FileImportInfo> importFiles = new ArrayList<>();
            pageProducer.setFileImportInfos(importFiles);
            res = pageProducer.acquire(-1);
          }
          catch (Exception ex)
          {
            LOG.error("Failed to process " + email.id, ex);
            handleFailure(email, true);
            throw ex;
          }

          // on cancellation, drop the remaining items of this batch
          if (res == ScanError.USER_CANCELLATION)
          {
            while (batchMessages.hasNext())
            {
              batchMessages.next();
              batchMessages.remove();
            }
          }
        }
        
        if (scriptExec != null)
          callJobScriptPostScan(scriptExec, tcctx, batch);
        
        // Committing needs at least one page; an empty batch is rolled back rather than saved.
        if (batch.getPageCount() > 0)
        {
          if (scriptExec != null)
            callJobScriptBatchWillClose(scriptExec, tcctx, batch);
          
          batch.setLastScannerName(ImportEngineImpl.getLastScannerNameProperty(getConfiguration().getName()));
          long batchId = getEngine().saveBatchAndCommitTransaction(batch, proc);
          LOG.info("Saved batch with ID " + batchId);
        }
        else
        {
          LOG.info("Nothing to import, rolling back transaction.");
          
          getEngine().rollbackBatchTransaction(proc);
        }
        
        // Runs after both a commit and an empty rollback, so every item still in the list is
        // post-processed even when nothing was imported.
        for (BoxItem message : batchItem.messages)
          postProcess(message, true);
      }
      finally {
        // This inner finally disposes the script executor and deletes the temporary directory
        // before the outer catch rolls back.
        if (scriptExec != null)
          scriptExec.dispose();

        if (tmpDir != null)
          FileUtils.deleteTempDir(tmpDir);
      }
    }
    catch (Exception ex)
    {
      // Only unexpected exception types are logged as errors here; the others are logged where
      // they are thrown or by the caller.
      if (!(ex instanceof DocumentSourceException) && !(ex instanceof DocumentSource.FileUploadException))
        LOG.error("Error while creating / saving batch", ex);
      
      if (proc != null)
      {
        LOG.debug(String.format("Rolling back TRX %d in process %d",
            proc.getTrxId(), proc.getId()));
        try
        {
          getEngine().rollbackBatchTransaction(proc);
        }
        catch (ImportException ex1)
        {
          LOG.error("Failed to rollback transaction", ex1);
        }
      }
      
      // A preScan abort ends quietly after rollback; other DocumentSourceExceptions are rethrown,
      // and any other exception is swallowed once it has been logged.
      if (preScanAbort)
        return;
      else if (ex instanceof DocumentSourceException)
        throw (DocumentSourceException)ex;
    }
    finally
    {
      // proc is null when startBatchTransaction itself failed, so no timing is logged in that
      // case.
      if (LOG.isDebugEnabled() && proc != null)
      {
        long now = System.currentTimeMillis();
        LOG.debug(String.format("Done with TRX %d in process %d, total time %d ms",
            proc.getTrxId(), proc.getId(), (now-trxStart)));
      }
    }
  }

  protected void postProcess(BoxItem email, boolean addToIgnoreListOnFail) throws DocumentSourceException
  {
    // TODO implement the method
  }
  
  protected void handleFailure(BoxItem email, boolean addToIgnoreListOnFail) throws DocumentSourceException
  {
    // TODO implement the method
  }
}
