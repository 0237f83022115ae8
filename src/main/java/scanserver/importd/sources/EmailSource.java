/*
 * Turns emails into batches for a polling import source, leaving fetching, extraction, moving,
 * deleting and the connection check to subclasses. poll loads the ignore information and fetches
 * at most MAX_MESSAGES_TO_GET emails. It groups them into one batch or one batch per email, then
 * runs createBatch for each group inside a single import engine transaction. After a batch,
 * postProcess applies the configured success action to each processed email. handleFailure counts
 * failures in retryRecs until the configured retry limit, then applies the failure action. Emails
 * whose post-processing action fails are handed to ignoreItem, and removeIgnoredEmails drops
 * ignored ids from a list so later polls skip them.
 */
package scanserver.importd.sources;

import com.miriria.importd.sources.DocumentSource;
import com.miriria.importd.sources.DocumentSourceConfiguration;
import com.miriria.importd.sources.DocumentSourceException;
import com.miriria.importd.sources.ImportEngine;
import com.miriria.importd.sources.ImportException;
import com.miriria.importd.sources.PollingDocumentSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.URLName;

import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.property.complex.FolderId;

import org.apache.log4j.Logger;

import scanclient.model.Batch;
import scanclient.model.EmailImportOptions;
import scanclient.model.Job;
import scanclient.model.ScanProfile;
import scanclient.tc.model.objectimpl.TCContext;
import scanclient.util.FileUtils;
import scanclient.util.NativeUtils;

import daltetec.model.RuntimeEnv;
import daltetec.model.workflow.ProcessImpl;
import daltetec.scanning.FileImportInfo;
import daltetec.scanning.ScanError;
import daltetec.scripting.JobScriptResult;
import daltetec.scripting.ScriptExecutor;

import scanserver.importd.ImportEngineImpl;

public abstract class EmailSource extends PollingDocumentSource<EmailSourceConfiguration>
{
  private static final Logger LOG = Logger.getLogger(EmailSource.class);
  
  protected static final String DUMMY_MESSAGE_ID_SUFFIX = "@dummy.message.id.missing.from.attachment";
  
  /**
   * Groups the emails that go into one batch; createBatch may remove the emails it has not
   * processed yet after a user cancellation.
   */
  protected static class BatchItem
  {
    public List<EmailItem> messages;
    public BatchItem(List<EmailItem> _messages)
    {
      messages = _messages;
    }
  };
  
  /** Wraps a message together with its id. */
  protected static class EmailItem
  {
    public Object message;
    public String id;
    /**
     * Filled only by the three-argument constructor; the two-argument constructor leaves it null.
     */
    public String graphId; //may be null
    public EmailItem(Object _message, String _id)
    {
      message = _message;
      id = _id;
      graphId = null;
    }
    public EmailItem(Object _message, String _id, String _graphId)
    {
      message = _message;
      id = _id;
      graphId = _graphId;
    }
  }


  /**
   * Cached by getIgnoreFile on its first call; null means it has not been computed yet.
   */
  private File ignoreFile = null;

  /**
   * Caps how many emails a single poll cycle passes to pollForEmails.
   */
  protected final int MAX_MESSAGES_TO_GET = 100;

  public EmailSource(ImportEngine engine)
  {
    super(engine);
  }

  /**
   * Ignore information is loaded first and released in the finally block, even when a batch
   * throws; a DocumentSourceException from createBatch skips the remaining batches of this poll.
   */
  @Override
  public void poll() throws DocumentSourceException
  {
    loadIgnoreInfo();
    
    List<EmailItem> messages = pollForEmails(MAX_MESSAGES_TO_GET);
    // An empty poll returns before getJob is called, and before the finally block that calls
    // cleanupIgnoreInfo.
    if (messages.isEmpty())
      return;
    
    LOG.info(String.format("Got %d emails to process", messages.size()));

    boolean oneBatch = (getConfiguration().getBatchCreationMethod() ==
        EmailSourceConfiguration.BatchCreationMethod.OneWithAllEmails);
    //if configured for one batch with all emails, a single batch holds them all
    //otherwise, each email gets its own batch
    List<BatchItem> batchItems = getBatchItems(messages, oneBatch);
    
    LOG.info(String.format("BatchCreationMethod=%s: will create %d batch(es) from %d emails ",
        getConfiguration().getBatchCreationMethod(), batchItems.size(), messages.size()));

    Job job = getJob();
    
    LOG.info(String.format("Using Job name=%s, id=%d, instanceId=%d",
        job.getName(), job.getId(), job.getInstanceId()));

    try
    {
      int i = 0;
      for (BatchItem batchItem : batchItems)
      {
        ++i;
        if (LOG.isDebugEnabled())
        {
          LOG.debug(String.format("Creating batch %d/%d from %d emails",
              i, batchItems.size(), batchItem.messages.size()));
        }

        // Batches run one after another, each with its own transaction, so earlier batches stay
        // committed when a later one fails.
        createBatch(job, batchItem);
      }
    }
    finally
    {
      cleanupIgnoreInfo();
      LOG.info("Email processing finished/stopped");
    }
  }

  /**
   * Each call runs one full transaction: proc, scriptExec and tmpDir are created here and released
   * here, whether the batch is committed, rolled back or aborted.
   */
  protected void createBatch(Job job, BatchItem batchItem) throws DocumentSourceException
  {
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
      // These sys.importd properties record on the batch which source, server URL and watch folder
      // its emails came from.
      Map<String, String> batchProperties = new HashMap<>();
      batchProperties.put("sys.importd.source.name", getConfiguration().getName());
      batchProperties.put("sys.importd.source.type", "email");
      batchProperties.put("sys.importd.email.url", getConfiguration().getUrl());
      batchProperties.put("sys.importd.email.folder", getConfiguration().getWatchFolderName());
      batch.addProperties(batchProperties);
      
      // A null, empty or whitespace-only script counts as no script, so scriptExec may be null and
      // every hook call below is guarded by a null check.
      String jobScript = (job.getScript() != null && !job.getScript().trim().isEmpty()) ?
          job.getScript() : null;
      ScriptExecutor scriptExec = createJobScriptExecutor(jobScript);
      TCContext tcctx = new TCContext.TCRWContext(null, RuntimeEnv.importd);
      // Without job-specific email options the defaults are used, so eio is never null when
      // extraction runs.
      EmailImportOptions eio = (job.getEmailImportOptions() != null) ?
          job.getEmailImportOptions() : EmailImportOptions.DEFAULT;
      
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
        // An explicit Iterator is used so that remaining emails can be removed in place after a
        // cancellation.
        Iterator<EmailItem> batchMessages = batchItem.messages.iterator();
        while (batchMessages.hasNext())
        {
          EmailItem email = batchMessages.next();
          ++i;
          if (LOG.isDebugEnabled())
          {
            LOG.debug(String.format("Processing email %d/%d",
                i, batchItem.messages.size()));
          }
          
          ScanError res = ScanError.NONE;
          try
          {
            // Makes sure the temporary directory exists before every extraction, recreating it if
            // it is missing.
            if (!tmpDir.exists())
              tmpDir.mkdirs();
            
            // get files
            List<FileImportInfo> importFiles = extractImportInfos(
                email, eio, eio.isCreateDocumentForEmail(), eio.isCreateFolder(), tmpDir);
            pageProducer.setFileImportInfos(importFiles);
            res = pageProducer.acquire(-1);
          }
          catch (Exception ex)
          {
            LOG.error("Failed to process " + email.id, ex);
            handleFailure(email, true);
            throw ex;
          }
          
          // on cancellation, drop the remaining emails of this batch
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
          
          // Checked just before commit: if the mail connection has dropped, the thrown exception
          // sends control to the outer catch, which rolls back and rethrows.
          if (!isConnectionOpen())
          {
            LOG.info("Connection lost with the email server. Unable to finish up, aborting...");
            throw new DocumentSourceException("Connection lost with the email server. Unable to finish up.");
          }
          
          batch.setLastScannerName(ImportEngineImpl.getLastScannerNameProperty(getConfiguration().getName()));
          long batchId = getEngine().saveBatchAndCommitTransaction(batch, proc);
          LOG.info("Saved batch with ID " + batchId);
        }
        else
        {
          LOG.info("Nothing to import, rolling back transaction.");
          
          getEngine().rollbackBatchTransaction(proc);
        }
        
        // Runs after both a commit and an empty rollback, so every email still in the list gets
        // the success action even when it produced no pages.
        for (EmailItem message : batchItem.messages)
          postProcess(message, true);
      }
      finally
      {
        if (scriptExec != null)
          scriptExec.dispose();

        if (tmpDir != null)
          FileUtils.deleteTempDir(tmpDir);
      }
    }
    catch (Exception ex)
    {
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
      if (LOG.isDebugEnabled() && proc != null)
      {
        long now = System.currentTimeMillis();
        LOG.debug(String.format("Done with TRX %d in process %d, total time %d ms",
            proc.getTrxId(), proc.getId(), (now-trxStart)));
      }
    }
  }

  // fetch emails
  protected abstract List<EmailItem> pollForEmails(int maxMessages) throws DocumentSourceException;
  
  // extract the files to import from an email
  protected abstract List<FileImportInfo> extractImportInfos(EmailItem email, EmailImportOptions eio,
      boolean createDocumentForEmail, boolean createFolder, File tmpDir) throws Exception;
  
  protected abstract boolean deleteEmail(EmailItem email, boolean isFailure);
  protected abstract boolean moveEmailToSuccessFolder(EmailItem email);
  protected abstract boolean moveEmailToFailureFolder(EmailItem email);
  
  protected abstract boolean isConnectionOpen();
  
  /**
   * The retry record is cleared first, so an email that failed before starts from zero if it fails
   * again. Only Delete and MoveToDirectory are handled; any other action throws. When the action
   * reports failure and addToIgnoreListOnFail is set, the id goes to ignoreItem so the email is
   * not imported again.
   */
  protected void postProcess(EmailItem email, boolean addToIgnoreListOnFail) throws DocumentSourceException
  {
    String emailId = email.id;
    DocumentSourceConfiguration.PostProcessItemAction postProcessAction = getConfiguration().getSuccessAction();
    retryRecs.remove(email.id);
    
    boolean actionSuccess = false;
    
    if (postProcessAction == DocumentSourceConfiguration.PostProcessItemAction.Delete)
      actionSuccess = deleteEmail(email, false);
    else if (postProcessAction == DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory)
      actionSuccess = moveEmailToSuccessFolder(email);
    else
      throw new DocumentSourceException("Unknown value for SuccessAction: " + postProcessAction);
    
    if (!actionSuccess && addToIgnoreListOnFail)
      ignoreItem(emailId);
  }
  
  /**
   * A maxRetries of 0 makes the first failure permanent. Otherwise the first failure only creates
   * a RetryRec, and each later failure increments it until it equals maxRetries. Only then is the
   * configured failure action applied and the record removed. Because the comparison is an exact
   * equality, the count must pass maxRetries exactly once.
   */
  protected void handleFailure(EmailItem email, boolean addToIgnoreListOnFail) throws DocumentSourceException
  {
    int maxRetries = getConfiguration().getMaxRetries();
    DocumentSource.RetryRec retryRec = retryRecs.get(email.id);
    
    // The ++ runs only when retryRec is non-null, and only when maxRetries is not 0, because of
    // short-circuit evaluation.
    if (maxRetries == 0 || (retryRec != null && ++retryRec.retries == maxRetries))
    {
      LOG.info(String.format("Email %s has failed %d times to import, treating as permanent failure.",
          email.id, (maxRetries+1)));
      
      DocumentSourceConfiguration.PostProcessItemAction permFailureAction = getConfiguration().getFailureAction();
      
      boolean actionSuccess = false;
      
      if (permFailureAction == DocumentSourceConfiguration.PostProcessItemAction.Delete)
        actionSuccess = deleteEmail(email, true);
      else if (permFailureAction == DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory)
        actionSuccess = moveEmailToFailureFolder(email);
      else
        throw new DocumentSourceException("Unknown value for FailureAction: " + permFailureAction);
      
      if (!actionSuccess && addToIgnoreListOnFail)
        ignoreItem(email.id);
      
      // Clearing the record after a permanent failure means a reappearing email starts a fresh
      // retry count.
      if (retryRec != null)
        retryRecs.remove(email.id);
    }
    else if (retryRec == null)
      retryRecs.put(email.id, new DocumentSource.RetryRec(email.id));
  }
  
  /**
   * Removes email messages if they have been ignored before.
   * @param messages 
   */
  protected void removeIgnoredEmails(List<EmailItem> messages)
  {
    // An iterator is used so matching emails can be removed from the given list in place; the
    // caller's list is changed.
    Iterator<EmailItem> iter = messages.iterator();
    while (iter.hasNext())
    {
      EmailItem message = iter.next();
      String emailId = message.id;
      if (ignoreItems.contains(emailId))
      {
        if (LOG.isDebugEnabled())
          LOG.debug(String.format("Email %s found in ignore items. Ignoring it...", emailId));
        iter.remove();
      }
    }
  }
  
  @Override
  protected File getIgnoreFile()
  {
    // Computed once and reused. A conf file named inbox.xml with no invalid characters gives
    // inbox.xml.ignore.info.txt in the engine's ignore-info directory.
    if (ignoreFile == null)
    {
      File ignoreInfoDir = getEngine().getIgnoreInfoDirectory();
      String sourceName = getConfiguration().getConfFile().getName();
      sourceName = NativeUtils.replaceInvalidFilenameChars(2, sourceName, "_", true);
      String ignoreName = sourceName + ".ignore.info.txt";
      ignoreFile = new File(ignoreInfoDir, ignoreName);
    }
    return ignoreFile;
  }


  @Override
  protected List<String> getIgnoreFileCommentLines()
  {
    // These lines are returned as comment lines for the ignore file; each starts with # so it is
    // set apart from the listed email ids.
    List<String> lines = new ArrayList<>();
    lines.add("# This file lists emails within the watch folder that will be");
    lines.add("# ignored when looking for new emails to import. These emails could not be");
    lines.add("# post-processed (after either successful or unsuccessful import) and should");
    lines.add("# not be picked for import in subsequent poll cycles.");
    lines.add("# This file will always hold information for up to the configured number of");
    lines.add("# days and no more. It is automatically cleaned to keep its size small. If an");
    lines.add("# email has been ignored for this number of days and still exists in the");
    lines.add("# watch folder, it will be picked up again for import. It is therefore necessary");
    lines.add("# to periodically check this file and remove old emails from the watch folder.");
    return lines;
  }
  
  /**
   * With three emails and oneBatch false the result holds three BatchItems of one email each. With
   * oneBatch true it holds a single BatchItem that wraps the same emailItems list, not a copy.
   */
  protected static List<BatchItem> getBatchItems(List<EmailItem> emailItems, boolean oneBatch)
  {
    List<BatchItem> bis = new ArrayList<>();
    if (oneBatch)
    {
      BatchItem bi = new BatchItem(emailItems);
      bis.add(bi);
    }
    else
    {
      for (EmailItem emailItem : emailItems)
      {
        // Arrays.asList gives a fixed-size one-element list, which is enough because a
        // single-email batch never has remaining emails to remove.
        BatchItem bi = new BatchItem(Arrays.asList(emailItem));
        bis.add(bi);
      }
    }
    return bis;
  }
  

  /**
   * Null values and values that are blank after trimming are skipped, and stored keys get an
   * email. prefix. For example, n "subject" with v "  Hi " stores email.subject=Hi.
   */
  protected static void _put(Map<String, String> map, String n, Object v)
  {
    if (v == null)
      return;
    
    String s = null;
    if (v instanceof String)
      s = (String)v;
    else
      s = v.toString();
    s = s.trim();
    if (!s.isEmpty())
    {
      n = "email." + n;
      map.put(n, s);
      
      if (LOG.isTraceEnabled())
        LOG.trace(String.format("%s=%s", n, s));
    }
  }
  
  /**
   * A null or empty subject becomes noSubject; otherwise invalid filename characters are replaced
   * by underscores.
   */
  protected static String fixFilename(String subject)
  {
    if (subject == null || subject.length() == 0)
      return "noSubject";
    else
      return NativeUtils.replaceInvalidFilenameChars(2, subject, "_", true);
  }
  
  /**
   * Two nulls, or the same instance, count as equal. Otherwise the classes must match exactly,
   * which also makes the casts of o2 below safe. Exchange folders are compared by FolderId and
   * JavaMail folders by URLName.
   */
  public static boolean foldersAreEqual(Object o1, Object o2)
  {
    if (o1 == o2)
      return true;
    else if (o1 == null || o2 == null)
      return false;
    else if (o1.getClass() != o2.getClass())
      return false;
    else
    {
      if (o1 instanceof Folder)
      {
        FolderId id1 = ((Folder)o1).getId();
        FolderId id2 = ((Folder)o2).getId();
        
        if (id1 == null)
          return (id2 == null);
        else
          return id1.equals(id2);
      }
      else if (o1 instanceof javax.mail.Folder)
      {
        // If getURLName throws MessagingException, control falls through to the plain equals
        // comparison at the end.
        try
        {
          URLName name1 = ((javax.mail.Folder)o1).getURLName();
          URLName name2 = ((javax.mail.Folder)o2).getURLName();
          
          if (name1 != null)
            return name1.equals(name2);
          else
            return (name2 == null);
        }
        catch (MessagingException ex)
        {}
      }
      
      return o1.equals(o2);
    }
  }
}
