/*
 * Imports scanned batches from XML files found in a watched directory. start prepares a JAXB
 * unmarshaller over a StAX factory with DTDs and external entities switched off, and may start a
 * batch provider plugin chosen by class name; stop stops that plugin again. start must run before
 * poll, because the unmarshaller and the factory are only created there. Each poll lists candidate
 * batch files and, for each one, asks the plugin for a ready Batch or for XML as a File or String,
 * or else reads the file itself, then hands the result to importFile. importFile checks the batch,
 * finds each page's image file, uploads the pages inside one engine transaction, commits, and
 * post-processes the files, rolling back and calling handleFailure on any error.
 */
package scanserver.importd.sources;

import com.miriria.importd.sources.DocumentSource;
import com.miriria.importd.sources.DocumentSourceException;
import com.miriria.importd.sources.ImportEngine;
import com.miriria.importd.sources.ImportException;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

import scanclient.model.Batch;
import scanclient.model.Job;
import scanclient.model.Page;
import scanclient.model.ScanProfile;
import scanclient.tc.model.JaxbConst;
import scanclient.tc.model.JaxbToInternalModelConverter;
import scanclient.tc.model.generated.ImageTrust;
import scanclient.tc.model.generated.XMLBatch;

import daltetec.model.workflow.ProcessImpl;
import daltetec.util.SafeMethods;

import scanserver.importd.ImportEngineImpl;
import scanserver.importd.sources.providers.BatchProviderConfigurationName;
import scanserver.importd.sources.providers.BatchProviderException;
import scanserver.importd.sources.providers.BatchProviderLifecycleException;
import scanserver.importd.sources.providers.XmlDocumentSourceBatchProvider;
import scanserver.importd.sources.providers.internal.XmlDocumentSourceBatchProviderIntern;

public class XmlDocumentSource extends BaseFileSystemDocumentSource<XmlDocumentSourceConfiguration>
{
    private final static Logger LOG = Logger.getLogger(XmlDocumentSource.class);

    /**
     * Splits an optional image index off a page filename: "scan.tif|3" gives filename "scan.tif"
     * and index 3. The greedy first group means "a|b|2" gives "a|b" and 2, and "scan.tif|x" does
     * not match, so it is kept whole.
     */
    private static Pattern pageFilenamePat = Pattern.compile("(.*)\\|(\\d+)");

    private boolean lookInSubDirs;
    /**
     * Both are set in start and used only by unmarshalBatchXml, so parsing before start would hit
     * a null.
     */
    private Unmarshaller xmlUnmarshaller;
    private XMLInputFactory xmlInputFactory;

    /**
     * Null when no plugin is configured, none matches, or its start failed; poll then imports each
     * XML file directly.
     */
    private XmlDocumentSourceBatchProvider xmlDocumentSourceBatchProvider;

    public XmlDocumentSource(ImportEngine engine)
    {
        super(engine);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void start() throws DocumentSourceException
    {
        LOG.info("Starting...");
        super.start();

        lookInSubDirs = getConfiguration().isLookInSubDirs();
        LOG.info("Look in sub-directories: " + lookInSubDirs);

        try
        {
            // A JAXB failure here ends start with a DocumentSourceException before any plugin is
            // looked up.
            xmlUnmarshaller = JAXBContext.newInstance(JaxbConst.JAXB_PACKAGE).createUnmarshaller();
        }
        catch (JAXBException ex)
        {
            throw new DocumentSourceException("Error while acquiring JAXB context / unmarshaller", ex);
        }

        // Batch XML is parsed without DTDs and external entities
        xmlInputFactory = XMLInputFactory.newFactory();
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);

        // Plugin lookup runs only for a non-null, non-empty class name; otherwise the field stays
        // null.
        if(getConfiguration().getBatchProviderImplClassName() != null && !getConfiguration().getBatchProviderImplClassName().isEmpty())
        {
            LOG.info(String.format("Found batch provider plugin (%s) in configuration. Will scan for it's implementation.", getConfiguration().getBatchProviderImplClassName()));
            XmlDocumentSourceBatchProvider xmlDocSourceBatchProvider= null;
            try
            {
                // Builds an instance of every provider found; a broken provider registration
                // surfaces as ServiceConfigurationError, caught below.
                List<XmlDocumentSourceBatchProvider> batchProviderServices = ExtLibLoader.createXmlDocumentSourceBatchProviderInstances();
                for(XmlDocumentSourceBatchProvider service: batchProviderServices)
                {
                    // Matches on the fully qualified class name, ignoring case, so "a.b.Provider"
                    // matches an entry of "A.B.PROVIDER"; the first match wins.
                    if(getConfiguration().getBatchProviderImplClassName().equalsIgnoreCase(service.getClass().getName()))
                    {
                        xmlDocSourceBatchProvider = service;
                        break;
                    }
                }
                if(xmlDocSourceBatchProvider != null)
                {
                    xmlDocumentSourceBatchProvider = xmlDocSourceBatchProvider;
                    try
                    {
                        // The plugin receives the configuration as a name-to-value map plus this
                        // source's logger.
                        xmlDocumentSourceBatchProvider.start(convertConfigToMap(this.getConfiguration()), LOG);
                        LOG.info(String.format("Batch provider plugin implementation (class=%s, friendlyName=%s), started.", xmlDocSourceBatchProvider.getClass().getName(), xmlDocSourceBatchProvider.getName()));
                    }
                    catch(BatchProviderLifecycleException ex)
                    {
                        LOG.error(String.format("Error while trying to start batch provider plugin implementation (class=%s, friendlyName=%s) ",  xmlDocSourceBatchProvider.getClass().getName(), xmlDocSourceBatchProvider.getName()), ex);
                        // Reset so that poll falls back to plain XML import instead of calling a
                        // plugin that failed to start.
                        xmlDocumentSourceBatchProvider = null;
                    }
                }
            }
            catch(ServiceConfigurationError ex)
            {
                // Only the message is logged; start carries on without a plugin.
                LOG.warn(ex.getMessage());
            }
            // Reached both when no class matched and when the match failed to start, so one
            // message covers both cases.
            if(xmlDocumentSourceBatchProvider == null)
            {
                LOG.info(String.format("Batch provider plugin implementation (%s) not found.", getConfiguration().getBatchProviderImplClassName()));
            }

        }
        LOG.info("Started");
    }

    @Override
    public void poll() throws DocumentSourceException
    {
        // Ignore info is loaded at the start of each poll and released in the finally below, even
        // when a plugin error ends the loop early.
        loadIgnoreInfo();
        final List<File> batchFiles = findBatchFiles();

        if (batchFiles.isEmpty())
        {
            LOG.trace("Nothing to import");
            return;
        }

        try
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug(String.format("Found %d XML files to import", batchFiles.size()));
            }

            for (final File batchFile : batchFiles)
            {
                if(xmlDocumentSourceBatchProvider != null)
                {
                    // Internal providers build the Batch model themselves, which lets importFile
                    // skip XML parsing and job lookup.
                    if(xmlDocumentSourceBatchProvider instanceof XmlDocumentSourceBatchProviderIntern )
                    {
                        Batch batch = null;
                        try
                        {
                            batch =  ((XmlDocumentSourceBatchProviderIntern)xmlDocumentSourceBatchProvider).getBatch(batchFile, this.getEngine());
                        }
                        catch(BatchProviderException ex)
                        {
                            // On a plugin error the batch file goes to handleFailure first; the
                            // exception then ends this poll, so the remaining files wait for a
                            // later one.
                            handleFailure(batchFile, true);
                            throw new DocumentSourceException(String.format("Error while trying to execute getBatch method() of batch provider plugin implementation (class=%s, friendlyName=%s) ",  xmlDocumentSourceBatchProvider.getClass().getName(), xmlDocumentSourceBatchProvider.getName()), ex);
                        }
                        importFile(batchFile, batch);
                    }
                    else
                    {
                        Object xmlFileOrString = null;
                        try
                        {
                            xmlFileOrString = xmlDocumentSourceBatchProvider.getBatchAsXmlFileOrString(batchFile);
                        }
                        catch(BatchProviderException ex)
                        {
                            handleFailure(batchFile, true);
                            throw new DocumentSourceException(String.format("Error while trying to execute getBatchAsXmlFileOrString() method of batch provider plugin implementation (class=%s, friendlyName=%s) ",  xmlDocumentSourceBatchProvider.getClass().getName(), xmlDocumentSourceBatchProvider.getName()), ex);
                        }
                        // A File means the XML is read from that file, a String holds the XML text
                        // itself; page paths are still resolved against batchFile's directory.
                        if(xmlFileOrString instanceof File)
                        {
                            importFile(batchFile, (File)xmlFileOrString);
                        }
                        else if(xmlFileOrString instanceof String)
                        {
                            importFile(batchFile, (String)xmlFileOrString);
                        }
                        else
                        {
                            LOG.warn("Unsuported return type (either File or String is required) for method getBatchAsXmlFileOrString(). Will try to import as normal batch.");
                            // Any other result, null included, is passed as null, which makes
                            // importFile read batchFile itself.
                            importFile(batchFile, null);
                        }
                    }
                }
                else
                {
                    importFile(batchFile, null);
                }
            }
        }
        finally
        {
            cleanupIgnoreInfo();
        }
    }
    
    /**
     * providerObject is a Batch, null (read batchFile), a String of XML or a File of XML. Each
     * handled problem returns early: missing or malformed content goes to ignoreItem, load,
     * lookup, conversion and upload errors go to handleFailure. A null Batch from an internal
     * provider also lands in the null branch and reads batchFile.
     */
    private void importFile(File batchFile, Object providerObject) throws DocumentSourceException
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug(String.format("Start importing XML file %s", batchFile.getAbsolutePath()));
        }
        Batch batch=null;
        String batchName;
        Job job;

        if (providerObject != null && providerObject instanceof Batch)
        {
            // The provider already built the batch model
            batch = (Batch)providerObject;
            job = batch.getJob();
            batchName = batch.getName();
        }
        else
        {
            ImageTrust itObj = null;
            if(providerObject == null)
            {
                // Plain batch XML file
                try
                {
                    // The stream is closed in the finally whether parsing succeeds or throws.
                    FileInputStream fis = new FileInputStream(batchFile);
                    try
                    {
                        itObj = unmarshalBatchXml(fis);
                    }
                    finally
                    {
                        SafeMethods.close(fis);
                    }
                }
                catch (FileNotFoundException fnfex)
                {
                    return; // retried on the next poll
                }
                catch (JAXBException ex)
                {
                    LOG.error(String.format("Error while loading batch XML file %s", batchFile.getAbsolutePath()), ex);
                    handleFailure(batchFile, true);
                    return;
                }
            }
            else if(providerObject instanceof String)
            {
                // Provider XML text is parsed through the same hardened factory as files.
                StringReader reader = new StringReader((String)providerObject);
                try
                {
                    itObj = unmarshalBatchXml(reader);
                }
                catch (JAXBException ex)
                {
                    LOG.error(String.format("Error while loading batch XML file %s", batchFile.getAbsolutePath()), ex);
                    handleFailure(batchFile, true);
                    return;
                }
                finally
                {
                    SafeMethods.close(reader);
                }                    
            }
            else if(providerObject instanceof File)
            {
                try
                {
                    FileInputStream fis = new FileInputStream((File)providerObject);
                    try
                    {
                        itObj = unmarshalBatchXml(fis);
                    }
                    finally
                    {
                        SafeMethods.close(fis);
                    }
                }
                catch (FileNotFoundException fnfex)
                {
                    return; // retried on the next poll
                }
                catch (JAXBException ex)
                {
                    LOG.error(String.format("Error while loading batch XML file %s", batchFile.getAbsolutePath()), ex);
                    handleFailure(batchFile, true);
                    return;
                }
            }
            else
            {
                // A provider result of any other type is a failure, not a fallback.
                LOG.error(String.format("Error while loading batch XML file %s", batchFile.getAbsolutePath()));
                handleFailure(batchFile, true);
                return;
            }

            // A file without batches is ignored rather than failed, so it is not retried as an
            // error.
            if (itObj.getBatch().isEmpty())
            {
                LOG.warn(String.format("XML file %s does not contain any batches, ignoring.", batchFile.getAbsolutePath()));
                ignoreItem(batchFile.getAbsolutePath());
                return;
            }
            // Only the first batch is imported; the others are dropped after this warning.
            if (itObj.getBatch().size() > 1)
            {
                LOG.warn(String.format("XML file %s contains more than one batches, will only process the first one.", batchFile.getAbsolutePath()));
            }
            XMLBatch xmlBatch = itObj.getBatch().get(0);
            batchName = xmlBatch.getName();
            String jobName = xmlBatch.getJobName();
            // A null or empty job name means the batch cannot be mapped, so the file is ignored.
            if (jobName == null || jobName.isEmpty())
            {
                LOG.warn(String.format("Batch '%s' in XML file %s does not specify the job to use, ignoring.", batchName, batchFile.getAbsolutePath()));
                ignoreItem(batchFile.getAbsolutePath());
                return;
            }

            try
            {
                // Lookup errors and unknown job names count as failures, unlike the structural
                // problems above that are ignored.
                job = getEngine().getJobByName(jobName);
            }
            catch (ImportException ex)
            {
                LOG.error(String.format("Error while loading job '%s'", jobName), ex);
                handleFailure(batchFile, true);
                return;
            }

            if (job == null)
            {
                LOG.error(String.format("Could not load job '%s' for batch '%s' in XML file %s", jobName, batchName, batchFile.getAbsolutePath()));
                handleFailure(batchFile, true);
                return;
            }
            try
            {
            	// getModelObjects builds the model for the job, getBatches returns a list whose
            	// first element is cast to Job, and that Job's batch is taken. A cast error, empty
            	// list or any converter error is a failure.
            	batch = ((Job) JaxbToInternalModelConverter.getBatches(itObj, JaxbToInternalModelConverter.getModelObjects(job)).get(0)).getBatch();

            }
            catch (Exception ex)
            {
                LOG.error(String.format("Error while converting batch '%s' in XML file %s", batchName, batchFile.getAbsolutePath()), ex);
                handleFailure(batchFile, true);
                return;
            }
        }

        // Assign defaults if not specified
        batch.assignDefaultPriorityIfNeeded();
        batch.assignDefaultStatusIfNeeded();

        // Check if batch is empty (e.g. group does not follow the structure prescribed by the job)
        if (batch.getChildCount() == 0)
        {
            LOG.warn(String.format("Batch '%s' in XML file %s does not contain anything, or does not follow the job-prescribed structure, ignoring.", batchName, batchFile.getAbsolutePath()));
            ignoreItem(batchFile.getAbsolutePath());
            return;
        }

        // Check page filenames
        List<Page> pages = batch.getPages();
        // Sized so all pages fit without rehashing at the default 0.75 load factor: 6 pages give
        // (int)8.0 + 1 = 9.
        Map<Page, File> pageFiles = new HashMap<Page, File>((int)(pages.size() / 0.75) + 1);
        Map<Page, Integer> pageImageIndexes = new HashMap<Page, Integer>((int)(pages.size() / 0.75) + 1);
        // One-based page number, used only in log messages.
        int pcount = 1;
        for (Page p : pages)
        {
            String filename = p.getFileName();
            // One page without a filename makes the whole file ignored; nothing has been uploaded
            // yet.
            if (filename == null || filename.isEmpty())
            {
                LOG.error(String.format("No filename specified for page %d in XML file %s", pcount, batchFile.getAbsolutePath()));
                ignoreItem(batchFile.getAbsolutePath());
                return;
            }

            int imageIndex = -1;
            Matcher m = pageFilenamePat.matcher(filename);
            if (m.matches())
            {
                filename = m.group(1);
                // A digit run beyond int range makes parseInt throw NumberFormatException, which
                // is not caught here and leaves importFile.
                imageIndex = Integer.parseInt(m.group(2));
            }

            // Looked up first relative to the batch XML's directory, then as given, which
            // java.io.File resolves against the working directory when relative.
            File pageFile = new File(batchFile.getParentFile(), filename);
            if (!pageFile.exists())
            {
                LOG.warn(String.format("For page %d in XML file %s, file %s does not exist. We will try as absolute path.", pcount, batchFile.getAbsolutePath(), pageFile.getAbsolutePath()));
                pageFile = new File(filename);
                if (!pageFile.exists())
                {
                    LOG.error(String.format("Could not find file %s for page %d in XML file %s", pageFile.getAbsolutePath(), pcount, batchFile.getAbsolutePath()));
                    // Every page file is checked before any transaction starts, so a missing image
                    // never leaves a half-imported batch.
                    handleFailure(batchFile, true);
                    return;
                }
            }
            LOG.debug(String.format("For page %d in XML file %s, found file %s, imageIndex=%d", pcount, batchFile.getAbsolutePath(), pageFile.getAbsolutePath(), imageIndex));
            pageFiles.put(p, pageFile);
            pageImageIndexes.put(p, imageIndex);
            ++pcount;
        }

        // Import batch and all pages/documents
        ScanProfile scanProfile = null;
        ProcessImpl proc = null;
        try
        {
            LOG.debug("batch.getJobId() = " + batch.getJobId());
            LOG.debug("job.getId() = " + job.getId());
            // The transaction is keyed by the batch's job id; both ids are logged just above to
            // help compare them.
            proc = getEngine().startBatchTransaction(batch.getJobId());

            // One single-element list is reused, so each upload call sees exactly one page.
            List<Page> pageList = new ArrayList<>(1);
            for (int i = 0; i < pages.size(); ++i)
            {
                Page p = pages.get(i);

                pageList.clear();
                pageList.add(p);

                File pageFile = pageFiles.get(p);
                // Unboxing is safe because the check loop stored an index for every page, -1 when
                // no suffix was given.
                int imageIndex = pageImageIndexes.get(p);
                try
                {
                    uploadPages(null, batch, null, pageList, proc, pageFile, imageIndex, "", null, null, null, null, null, true, scanProfile);
                }
                catch (DocumentSource.FileUploadException ex)
                {
                    LOG.error(String.format("Error while uploading file %s for page %d in batch '%s' in XML file %s", pageFile.getAbsolutePath(), i+1, batchName, batchFile.getAbsolutePath()), ex);
                    // Rethrown so the outer catch rolls back; the outer handler skips logging it a
                    // second time.
                    throw ex;
                }
            }

            // Add a few technical properties
            Map<String, String> batchProperties = new HashMap<String, String>();
            // Records which source imported the batch; the provider entry is null when no plugin
            // is configured.
            batchProperties.put("sys.importd.source.name", getConfiguration().getName());
            batchProperties.put("sys.importd.source.type", "xml");
            batchProperties.put("sys.importd.xml.dir", getConfiguration().getWatchDirectory());
            batchProperties.put("sys.importd.xml.pattern", getConfiguration().getFileMask());
            batchProperties.put("sys.importd.xml.provider", getConfiguration().getBatchProviderImplClassName());
            batch.addProperties(batchProperties);

            batch.setLastScannerName(ImportEngineImpl.getLastScannerNameProperty(getConfiguration().getName()));

            // Files are post-processed only after the commit returns, so a failed save leaves them
            // in place and they go to handleFailure instead.
            long batchId = getEngine().saveBatchAndCommitTransaction(batch, proc);
            LOG.info(String.format("Saved batch with ID %d from file %s", batchId, batchFile.getAbsolutePath()));

            // Clean up the batch XML file
            postProcess(batchFile, true);

            // Clean up all pages (i.e. originals), each file only once
            Set<File> filesToPostProcess = new HashSet<File>(pageFiles.values());
            for (File pageFile : filesToPostProcess)
            {
                postProcess(pageFile, false);
            }
        }
        catch (Exception ex)
        {
            if (!(ex instanceof DocumentSource.FileUploadException)) // FileUploadExceptions are already logged
            {
                LOG.error(String.format("Error while uploading batch '%s' in XML file %s", batchName, batchFile.getAbsolutePath()), ex);
            }
            // proc is null when startBatchTransaction itself failed, leaving nothing to roll back.
            if (proc != null)
            {
                LOG.debug(String.format("Rolling back TRX %d in process %d", proc.getTrxId(), proc.getId()));
                try
                {
                    getEngine().rollbackBatchTransaction(proc);
                }
                catch (ImportException ex1)
                {
                    // A rollback error is only logged; handleFailure below still runs for the
                    // batch file.
                    LOG.error("Error while rolling back transaction", ex1);
                }
            }
            handleFailure(batchFile, true);
        } 
    }

    /**
     * Parses through the configured StAX factory so the DTD and external-entity settings apply;
     * XMLStreamException is wrapped so callers need only catch JAXBException.
     */
    private ImageTrust unmarshalBatchXml(InputStream in) throws JAXBException
    {
        try
        {
            return (ImageTrust) xmlUnmarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(in));
        }
        catch (XMLStreamException ex)
        {
            throw new JAXBException(ex);
        }
    }

    /**
     * Same as the stream variant, for XML text passed as a Reader.
     */
    private ImageTrust unmarshalBatchXml(Reader reader) throws JAXBException
    {
        try
        {
            return (ImageTrust) xmlUnmarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(reader));
        }
        catch (XMLStreamException ex)
        {
            throw new JAXBException(ex);
        }
    }

    List<File> findBatchFiles()
    {
        // Cutoff is now minus lastModifiedBefore: at 100000 ms with lastModifiedBefore 5000 the
        // limit passed to findFiles is 95000.
        final long lastModifiedLimit = System.currentTimeMillis() - lastModifiedBefore;
        return findFiles(watchDir, lastModifiedLimit, false);
    }

    @Override
    public void stop()
    {
        // Acts only when a plugin was started; the stopped message is logged even when stop threw.
        if(xmlDocumentSourceBatchProvider != null)
        {
            try
            {
                xmlDocumentSourceBatchProvider.stop();
            }
            catch(BatchProviderLifecycleException ex)
            {
                LOG.error(String.format("Error while trying to stop batch provider plugin implementation (class=%s, friendlyName=%s) ",  xmlDocumentSourceBatchProvider.getClass().getName(), xmlDocumentSourceBatchProvider.getName()), ex);
            }
            LOG.info(String.format("Batch provider plugin implementation (class=%s, friendlyName=%s), stopped.", xmlDocumentSourceBatchProvider.getClass().getName(), xmlDocumentSourceBatchProvider.getName()));
        }
    }
    
    /**
     * Keys are the BatchProviderConfigurationName constant names, values the raw configuration
     * values, any of which may be null; HashMap stores null values.
     */
    private Map<String, Object> convertConfigToMap(XmlDocumentSourceConfiguration configuration)
    {
        Map<String, Object> objectAsMap = new HashMap<>();
        objectAsMap.put(BatchProviderConfigurationName.jobInstanceId.name(), configuration.getJobInstanceId());
        objectAsMap.put(BatchProviderConfigurationName.watchDirectory.name(), configuration.getWatchDirectory());
        objectAsMap.put(BatchProviderConfigurationName.description.name(), configuration.getDescription());
        objectAsMap.put(BatchProviderConfigurationName.batchProviderImplClassName.name(), configuration.getBatchProviderImplClassName());
        objectAsMap.put(BatchProviderConfigurationName.enabled.name(), configuration.isEnabled());
        objectAsMap.put(BatchProviderConfigurationName.batchPriority.name(), configuration.getBatchPriority());
        objectAsMap.put(BatchProviderConfigurationName.fileMaskMatchCase.name(), configuration.isFileMaskMatchCase());
        objectAsMap.put(BatchProviderConfigurationName.successAction.name(), configuration.getSuccessAction());
        objectAsMap.put(BatchProviderConfigurationName.successMoveToFolder.name(), configuration.getSuccessMoveToFolder());
        objectAsMap.put(BatchProviderConfigurationName.documentSourceClassName.name(), configuration.getDocumentSourceClassName());
        objectAsMap.put(BatchProviderConfigurationName.pollPeriodSec.name(), configuration.getPollPeriodSec());
        objectAsMap.put(BatchProviderConfigurationName.confFile.name(), configuration.getConfFile());
        objectAsMap.put(BatchProviderConfigurationName.lookInSubDirs.name(), configuration.isLookInSubDirs());
        objectAsMap.put(BatchProviderConfigurationName.failureMoveToFolder.name(), configuration.getFailureMoveToFolder());
        objectAsMap.put(BatchProviderConfigurationName.failureAction.name(), configuration.getFailureAction());
        objectAsMap.put(BatchProviderConfigurationName.errorHistoryDays.name(), configuration.getErrorHistoryDays());
        objectAsMap.put(BatchProviderConfigurationName.fileMask.name(), configuration.getFileMask());
        objectAsMap.put(BatchProviderConfigurationName.modificationThreshold.name(), configuration.getModificationThreshold());
        objectAsMap.put(BatchProviderConfigurationName.maxRetries.name(), configuration.getMaxRetries());
        objectAsMap.put(BatchProviderConfigurationName.name.name(), configuration.getName());
        objectAsMap.put(BatchProviderConfigurationName.batchStatus.name(), configuration.getBatchStatus());
        objectAsMap.put(BatchProviderConfigurationName.uniqueResourceId.name(), configuration.getUniqueResourceId());
        objectAsMap.put(BatchProviderConfigurationName.batchProviderCustomConfig.name(), configuration.getBatchProviderCustomConfig());
       return objectAsMap;
    }
    
    /**
     * Builds the map from every JavaBean property with a getter, so it also holds a "class" entry
     * from Object.getClass.
     */
    private Map<String, Object> convertConfigToMapDynamic(XmlDocumentSourceConfiguration configuration)
    {
        Map<String, Object> objectAsMap = new HashMap<>();
        try
        {
            BeanInfo info = Introspector.getBeanInfo(configuration.getClass());
            for(PropertyDescriptor pd : info.getPropertyDescriptors())
            {
                Method reader = pd.getReadMethod();
                if(reader != null)
                {
                    objectAsMap.put(pd.getName(), reader.invoke(configuration));
                }
            }
        }
        catch(Exception e)
        {
        }
        return objectAsMap;
    }
}
