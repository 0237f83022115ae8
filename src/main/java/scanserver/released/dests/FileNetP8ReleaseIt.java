/*
 * Uploads scanned release output into a FileNet P8 object store through its web service. The host
 * first calls configure, which checks the thread count, timeouts, service URL and credentials and
 * stores them in fields. It then calls release once per release item, possibly from several
 * threads at once on the same instance. Each release call builds its own connector and decodes the
 * document class, object store and field mapping from XML parameters. For each node with exported
 * files it builds the folder chain, turns the evaluated index fields into typed properties with
 * getPropertyType, uploads the files through DocFileDataSource, checks the document in, optionally
 * files it, and optionally deletes the temporary files.
 */
package scanserver.released.dests;

import com.telnotra.p8.dto.FilenetP8DocumentClass;
import com.telnotra.p8.dto.FilenetP8ObjectStore;
import com.telnotra.p8.dto.FilenetP8TypeMapping;
import com.telnotra.p8.util.ReleaseUtil;
import com.miriria.tc.model.object.INode;
import com.miriria.tc.model.object.IPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import scanclient.util.ObjUtils;

import daltetec.classloader.CustomClassLoaderUtils;
import daltetec.model.release.ImageOutputUtils;
import daltetec.model.release.ImagesReleaseCommon;

import scanserver.filenet.util.FilenetP8Connector;
import scanserver.released.p8.webref.ContentData;
import scanserver.released.p8.webref.DependentObjectType;
import scanserver.released.p8.webref.InlineContent;
import scanserver.released.p8.webref.ListOfObject;
import scanserver.released.p8.webref.ListOfString;
import scanserver.released.p8.webref.ModifiablePropertyType;
import scanserver.released.p8.webref.ModifiedPropertiesType;
import scanserver.released.p8.webref.SingletonBoolean;
import scanserver.released.p8.webref.SingletonDateTime;
import scanserver.released.p8.webref.SingletonFloat64;
import scanserver.released.p8.webref.SingletonId;
import scanserver.released.p8.webref.SingletonInteger32;
import scanserver.released.p8.webref.SingletonString;
import scanserver.released.rdpi.ConfigurationException;
import scanserver.released.rdpi.LifecycleException;
import scanserver.released.rdpi.ReleaseContext;
import scanserver.released.rdpi.ReleaseDestination;
import scanserver.released.rdpi.ReleaseDestinationConfiguration;
import scanserver.released.rdpi.ReleaseException;
import scanserver.released.rdpi.ReleaseLog;
import scanserver.released.rdpi.ReleaseUtility;

/**
 * Release destination that holds only configuration set in configure and a per-thread date
 * factory; everything a single release needs lives in local variables of release.
 */
public class FileNetP8ReleaseIt implements ReleaseDestination {
    private ReleaseLog log;
    /**
     * Highest number of release threads the host may run at once, at least 1 once configure has
     * finished.
     */
    private int threadNum;
    /**
     * Connect and read timeouts are passed unchanged to each new connector; their unit is whatever
     * the connector expects.
     */
    private int connectTimeout;
    private int readTimeout;
    private String p8URL;
    private String p8User;
    private String p8Password;
    /**
     * One factory per thread, created lazily by getDatatypeFactory, so concurrent release threads
     * never share a factory instance.
     */
    private final ThreadLocal<DatatypeFactory> xmldtFactory =
            new ThreadLocal<>();

    /**
     * Filled once by the static block below with the extension of every image format; the capacity
     * is set to the number of formats.
     */
    private static final Set<String> IMAGE_FILE_EXTENSIONS = new HashSet<>(ImageOutputUtils.ImageFormat.values().length);

    static {
        for (ImageOutputUtils.ImageFormat f : ImageOutputUtils.ImageFormat.values()) {
            IMAGE_FILE_EXTENSIONS.add(f.ext());
        }
    }

    @Override
    public void configure(ReleaseDestinationConfiguration configuration, ReleaseLog log) throws ConfigurationException {
        this.log = log;

        String str = configuration.getParameter("ConcurrentThreads");
        if (str == null || str.equals("")) {
            throw new ConfigurationException("No value for parameter ConcurrentThreads");
        }
        int tc;
        try {
            tc = Integer.parseInt(str);
        } catch (NumberFormatException ex) {
            throw new ConfigurationException("Error parsing concurrent threads parameter", ex);
        }
        // A parsed but non-positive count is accepted with a warning, so "0" or "-4" both end up
        // as 1 thread, while "abc" fails above.
        if (tc <= 0) {
            log.warn(String.format("Invalid value for parameter %s: %d. Will assume 1 (single-threaded)", "ConcurrentThreads", tc));
            tc = 1;
        }
        threadNum = tc;

        str = configuration.getParameter("ConnectTimeout");
        // ConnectTimeout is optional: a missing or empty value means 30, and a value of 0 or less
        // is also replaced by 30 after a warning.
        if (str == null || str.equals("")) {
            str = "30";
        }
        int connectTimeoutInt = 0;
        try {
            connectTimeoutInt = Integer.parseInt(str);
        } catch (NumberFormatException ex) {
            throw new ConfigurationException("Error parsing connect timeout parameter", ex);
        }
        if (connectTimeoutInt <= 0) {
            log.warn(String.format("Invalid value for parameter %s: %d. Will assume 30", "ConnectTimeout", connectTimeoutInt));
            connectTimeoutInt = Integer.parseInt("30");
        }
        connectTimeout = connectTimeoutInt;

        str = configuration.getParameter("ReadTimeout");
        // ReadTimeout follows the same rules as ConnectTimeout, with 120 as both the default and
        // the replacement for non-positive values.
        if (str == null || str.equals("")) {
            str = "120";
        }
        int readTimeoutInt = 0;
        try {
            readTimeoutInt = Integer.parseInt(str);
        } catch (NumberFormatException ex) {
            throw new ConfigurationException("Error parsing read timeout parameter", ex);
        }
        if (readTimeoutInt <= 0) {
            log.warn(String.format("Invalid value for parameter %s: %d. Will assume 120", "ReadTimeout", readTimeoutInt));
            readTimeoutInt = Integer.parseInt("120");
        }
        readTimeout = readTimeoutInt;



        str = configuration.getParameter("WSURL");
        if (str == null || str.equals("")) {
            throw new ConfigurationException("No value for parameter WSURL");
        }
        // validate it
        try {
            // Parsing with java.net.URL only checks the URL's form, so a malformed value or
            // unknown protocol is rejected here without contacting the server.
            final URL url = new URL(str);
            p8URL = url.toString();
        } catch (MalformedURLException ex) {
            throw new ConfigurationException("Invalid value for parameter WSURL", ex);
        }

        str = configuration.getParameter("WSUser");
        if (str == null || str.isEmpty()) {
            throw new ConfigurationException("No value for parameter WSUser");
        }
        p8User = str;

        str = configuration.getParameter("WSPassword");
        if (str == null || str.isEmpty()) {
            throw new ConfigurationException("No value for parameter WSPassword");
        }
        p8Password = str;

    }


    @Override
    public int getMaxConcurrentThreads() {
        return threadNum;
    }

    @Override
    public void start() throws LifecycleException {
        //noop
    }

    @Override
    public void release(ReleaseContext context) throws ReleaseException {
        // A fresh connector per call, so overlapping release threads never share connection state.
        FilenetP8Connector connector = new FilenetP8Connector(p8URL, p8User, p8Password, connectTimeout, readTimeout);
     
        // Boolean.parseBoolean yields true only for "true" in any letter case, so a missing or
        // misspelled flag counts as false.
        boolean unfileDocuments = Boolean.parseBoolean(context.getReleaseParameter("UnfileDocuments"));
        boolean deleteTempFiles = Boolean.parseBoolean(context.getReleaseParameter("deleteTempFiles"));
        boolean maintainDocumentStructure = Boolean.parseBoolean(context.getReleaseParameter("maintainDocumentStructure"));

        // Per-call state stays local: ConcurrentThreads threads share this instance.
        Map<String, Object> indexNameValueMap = new HashMap<>();
        List<FilenetP8TypeMapping> indexFieldTableValues;
        String folderPathFormat = context.getReleaseParameter("FolderPathFormat");
        // A missing folder format becomes an empty expression; in the normal case that evaluates
        // to an empty path, which turns off folder creation below.
        if (folderPathFormat == null || folderPathFormat.isEmpty()) {
            folderPathFormat = "";
        }

        boolean createMinorVersion = Boolean.parseBoolean(context.getReleaseParameter("createMinorVersion"));

        String indexFieldMapper = ReleaseUtil.getRequiredParamField(context, "IndexFieldMapper");

        log.debug("indexFieldNames: " + indexFieldMapper);
        String docClass = context.getReleaseParameter("DocClass");
        if (docClass == null || docClass.isEmpty()) {
            throw new ReleaseException("No value for parameter DocClass");
        }
        // The XML is decoded inside executeWithContextClassLoader, passing the loader of this
        // class, the same loader that supplies the DTO types the result is cast to.
        FilenetP8DocumentClass p8dc = (FilenetP8DocumentClass) CustomClassLoaderUtils.executeWithContextClassLoader(
                FileNetP8ReleaseIt.class.getClassLoader(), () -> ObjUtils.objFromXml(docClass));
        final String docClassName = p8dc.getDisplayName();
        final String docClassObjectId = p8dc.getObjectId();
        log.debug("Setting document class name " + docClassName);
        log.debug("Setting document class object id " + docClassObjectId);

        String objectStore = context.getReleaseParameter("ObjectStore");
        if (objectStore == null || objectStore.isEmpty()) {
            throw new ReleaseException("No value for parameter ObjectStore");
        }
        FilenetP8ObjectStore p8os = (FilenetP8ObjectStore) CustomClassLoaderUtils.executeWithContextClassLoader(
                FileNetP8ReleaseIt.class.getClassLoader(), () -> ObjUtils.objFromXml(objectStore));
        final String objectStoreName = p8os.getDisplayName();
        final String objectStoreId = p8os.getObjectId();

        log.debug("Setting object store name " + objectStoreName);
        log.debug("Setting object store id " + objectStoreId);

        // The release item is the root of the node tree; the "node-" title fallback below uses its
        // id.
        INode inode = context.getReleaseItem();
    	String evaluatedString = null;
       
        /*
         * Get the exported IDs
         */
        Map<Long, List<File>> fileMap = ReleaseUtility.getExportedIDsMap(context);
        if (fileMap.isEmpty()) {
            //Nothing to release
            return;
        }
        log.debug(String.format("Found %d INodes that were exported in a previous step", fileMap.size()));
     
        /*
         * figure out node list which you want to export
         */
        List<INode> releasables = new ArrayList<>();

        // At PAGE level without maintainDocumentStructure, every page of the item is released on
        // its own; in every other case, including a missing RunLevel, the releasable nodes are
        // collected from the tree.
        ImagesReleaseCommon.Level runLevel = (ImagesReleaseCommon.Level) context.getSharedObject("RunLevel");
        if (runLevel == ImagesReleaseCommon.Level.PAGE) {
            if (maintainDocumentStructure == true) {
                 ReleaseUtility.collectReleasableNodes(inode, releasables);
            } else {
                List<IPage> pages = inode.getPages(); 
                releasables.addAll(pages);
            }
        }else {
           ReleaseUtility.collectReleasableNodes(inode, releasables); 
        }
       
        // Holds the files of uploads that finished; the finally blocks below delete them only when
        // deleteTempFiles is set, and then clear the list.
        List<File> filesToBeDeleted = new ArrayList<File>();
        String exportedFolderpath = "";
        ModifiedPropertiesType modProps = null,
                modPropsInner = null;
       
        /*
         * We now iterate through the releasables
         */
        int i = 0;
        // Nodes come from the releasable list, not from the map, so a node with no entry or an
        // empty file list is skipped and not counted in i.
        for (INode exportedNode : releasables) {
            List<File> exportedFiles = fileMap.get(exportedNode.getId());
           
            if (exportedFiles == null || exportedFiles.isEmpty()) {

            } else {
                i++;
                log.debug(String.format("Processing INode %d/%d id=%d is %s, with %d exported files: %s",
                        i,
                        fileMap.size(),
                        exportedNode.getId(),
                        exportedNode.getTypeName(),
                        exportedFiles.size(),
                        exportedFiles.stream().map(Object::toString).collect(Collectors.joining(", "))));
                
                String documentTitle = null;
                exportedFolderpath = "";
                evaluatedString = null;
                // Expressions are evaluated against the page itself, or against the first page of
                // a non-page node, so a node with no pages makes get(0) throw.
                if(exportedNode instanceof IPage){
                    evaluatedString = (String) context.evaluateExpression(folderPathFormat, exportedNode);
                }else {
                    evaluatedString = (String) context.evaluateExpression(folderPathFormat, exportedNode.getPages().get(0));
                }
                // Example: "\A\\B\" becomes "/A//B/", then repeated slashes collapse to "/A/B/",
                // the trailing and leading slashes are removed giving "A/B", and the final pattern
                // empties a value made only of slashes.
                evaluatedString = evaluatedString.replace("\\", "/");
                evaluatedString = evaluatedString.replaceAll("\\/{2,}", "/").replaceAll("\\/$", "").replaceAll("^\\/", "").replaceAll("^\\/{1,}$", "");

                // The path always starts with a slash, so "A/B" becomes "/A/B" and an empty
                // evaluation becomes "/", which matches the root test below.
                exportedFolderpath += "/" + evaluatedString;

                boolean shouldCreateFolders = true;
                if (exportedFolderpath.isEmpty() || exportedFolderpath.equals("/") || exportedFolderpath.equals("\\")) {
                    //
                    // Shouldn't create root folder
                    //
                    shouldCreateFolders = false;
                }
                if(shouldCreateFolders){
                    
                    String objectId = null;
                    try {
                       // The root folder is looked up with an empty name and the path "/"; its id
                       // is the parent for the first segment.
                       objectId = connector.getFolderObjectIdByName("", "/", objectStoreName);
                    }catch(Exception e){
                        throw new ReleaseException("Exception while looking up the root folder: " + e.getMessage(), e);
                    }
                    
                    // Folders are only looked up or created when the root folder id was found. If
                    // that lookup returned null, folder creation is skipped, but filing below
                    // still uses exportedFolderpath.
                    if (objectId != null) {
                        // Splitting "/A/B" gives "", "A" and "B"; the leading empty part is
                        // skipped, and relativePath grows to "/A" and then "/A/B" as each level is
                        // found or created.
                        String[] folderPathArray = exportedFolderpath.split("/");
                        String relativePath = "";
                        for (String path : folderPathArray) {
                            if (path == null || path.isEmpty()) {
                                continue;
                            }
                            try {
                                relativePath += "/" + path;
                                String objectIdExisting = connector.getFolderObjectIdByName(path, relativePath, objectStoreName);
                                if (objectIdExisting == null) {
                                    // A missing level is created under the current parent id, and
                                    // the new id becomes the parent for the next segment, so the
                                    // chain must be walked from the top down.
                                    objectId = connector.createFolder(path, objectStoreId, objectStoreName, objectId);
                                } else {
                                    objectId = objectIdExisting;
                                }
                            } catch (Exception ex) {
                                throw new ReleaseException("Exception while creating folder: " + ex.getMessage(), ex);
                            }
                        }
                    }
                }
                
                // The mapping is decoded again for each node; each entry supplies a target
                // symbolic name, the expression to evaluate, and the declared data type.
                indexFieldTableValues = (List<FilenetP8TypeMapping>) CustomClassLoaderUtils.executeWithContextClassLoader(
                        FileNetP8ReleaseIt.class.getClassLoader(), () -> ObjUtils.objFromXml(indexFieldMapper));


                modProps = null;
                documentTitle = null;
                // Build property structure
                ModifiablePropertyType prop = null;
                // A fresh property set per node, so properties never carry over between nodes.
                modProps = new ModifiedPropertiesType();
                for (FilenetP8TypeMapping entry : indexFieldTableValues) {
                
                    Object varValue = null;
                    if(exportedNode instanceof IPage){
                        varValue = context.evaluateExpression(entry.getItValue(), exportedNode); 
                    }else {
                        varValue = context.evaluateExpression(entry.getItValue(), exportedNode.getPages().get(0)); 
                    }
                    indexNameValueMap.put(entry.getP8SymbolicName(), varValue);

                    
                    // The title is matched by name regardless of case, stripped of reserved
                    // characters, and replaced by "node-" plus the root item id when stripping
                    // leaves it empty.
                    if (entry.getP8SymbolicName().equalsIgnoreCase("DocumentTitle")) {
                         documentTitle = normalizeDocumentTitle(varValue.toString());
                        
                        if (documentTitle == null || documentTitle.isEmpty()){ 
                             
                            documentTitle = "node-" + inode.getId(); 
                        }
                        prop = getPropertyType(documentTitle, entry.getP8DataType());
                    }else {
                        prop = getPropertyType(varValue, entry.getP8DataType());
                    }
                    // A null property means the value became an empty string in getPropertyType,
                    // and that field is left out of the request.
                    if (prop != null) {
                        prop.setPropertyId(entry.getP8SymbolicName());
                        modProps.getProperty().add(prop);
                    }
                }

                // Without a DocumentTitle mapping the node fails here, before any document is
                // created.
                if (documentTitle == null){ 
                    throw new ReleaseException("DocumentTitle is missing");
                }else{
                    
                    // Structure mode makes one document per node: it is created with metadata
                    // only, each file is then added to it by a separate update, and it is checked
                    // in once at the end.
                    if(maintainDocumentStructure == true) { 
                        try{
                            String classId = connector.getDocClassSymbolicName(objectStoreId, docClassObjectId);
                            // The document id returned here is the target of every update, the
                            // check-in and the filing below.
                            String p8DocId = connector.createDocument(classId, modProps, objectStoreId);
                           
                            for (File docFile : exportedFiles) {
                                log.debug(String.format("Creating Filenet Document (with multiple inline content) for file=%s, with DocumentTitle=%s and %d properties",
                                        docFile.getAbsolutePath(), documentTitle, indexFieldTableValues.size()));  
                                // A new property set for each file, so each update sends exactly
                                // one content element.
                                modPropsInner = new ModifiedPropertiesType();
                                                        
                                // add ContentTransfer
                                DependentObjectType cntTransfer = new DependentObjectType();
                                // The dependent object with action Insert asks the repository to
                                // add a new content element rather than replace existing ones.
                                cntTransfer.setClassId("ContentTransfer");
                                cntTransfer.setDependentAction("Insert");
                                // set ListOfObject
                                ListOfObject lob = new ListOfObject();
                                lob.setPropertyId("ContentElements");
                                // add InlineContent
                                InlineContent cnt = new InlineContent();
                                // DataHandler reads the file through DocFileDataSource only when
                                // the request is written, so the file has to stay in place until
                                // then.
                                cnt.setBinary(new DataHandler(new DocFileDataSource(docFile)));
                                // add Content
                                ContentData cntData = new ContentData();
                                cntData.setPropertyId("Content");
                                cntData.setValue(cnt);
                                cntTransfer.getProperty().add(cntData);

                                // add MimeType
                                SingletonString mimeType = new SingletonString();
                                mimeType.setPropertyId("ContentType");
                                // The real MIME type travels as the ContentType property, because
                                // the data source always reports application/octet-stream.
                                mimeType.setValue(ReleaseUtil.getMimeType(docFile));
                                cntTransfer.getProperty().add(mimeType);

                                // add RetrievalName
                                SingletonString retrievalName = new SingletonString();
                                retrievalName.setPropertyId("RetrievalName");
                                retrievalName.setValue(docFile.getName());
                                cntTransfer.getProperty().add(retrievalName);
                                                        

                                lob.getValue().add(cntTransfer);
                                                 
                                modPropsInner.getProperty().add(lob);
                    
                                connector.updateDocument(classId, modPropsInner, p8DocId, objectStoreName);
                            } 

                            // Check-in happens only after every file has been added; an update
                            // failure throws first, so the document is never checked in
                            // half-filled.
                            connector.checkInDocument(p8DocId, objectStoreName, classId, createMinorVersion); 
                            // Lets later release steps read the id of the created document from
                            // the shared objects.
                            context.setSharedObject("FilenetObjectIdOutput", p8DocId);
                            if (log.isDebugEnabled()) {
                                log.debug("executeChanges returned document ID " + p8DocId);
                            }

                            if (unfileDocuments == false) {
                                log.info("docTitle: " + documentTitle + " |folderPath: " + exportedFolderpath);
                                // Filing uses the document title and the normalized folder path
                                // built above.
                                connector.fileDocument(exportedFolderpath, documentTitle, p8DocId, objectStoreId, classId);
                            }       
                           
                                    
                            // Files are queued for deletion only after check-in and filing
                            // succeed, so a failed upload leaves this node's files on disk.
                            for (File docFile : exportedFiles) {
                                filesToBeDeleted.add(docFile);
                            }
                        } catch (Exception ex) {
                            throw new ReleaseException("Exception while uploading file: " + ex.getMessage(), ex);
                        } finally {
                            // Runs on both success and failure; the list is cleared afterwards so
                            // no file is handled twice.
                            if (deleteTempFiles == true) {
                                for (File f : filesToBeDeleted) {
                                    if (log.isDebugEnabled()) {
                                        log.debug("Deleting document file " + f.getAbsolutePath());
                                    }
                                    try {
                                        // File.delete returns false instead of throwing when it
                                        // cannot delete, so that case is logged as a warning; the
                                        // catch handles runtime errors such as a
                                        // SecurityException.
                                        if (!f.delete()) {
                                            log.warn("Could not delete document file " + f.getAbsolutePath());
                                        }
                                 
                                    } catch (Exception ex) {
                                        log.error("Error while deleting document file " + f.getAbsolutePath(), ex);
                                    }
                                }
                                filesToBeDeleted.clear();
                            }
                        }  
                    }else {
                        // Without structure mode, every exported file becomes its own document
                        // carrying the same index properties and title.
                        String p8DocId = null;
                        for (File docFile : exportedFiles) {
                            log.debug(String.format("Creating Filenet Document for file=%s, with DocumentTitle=%s and %d properties",
                                    docFile.getAbsolutePath(), documentTitle, indexFieldTableValues.size()));
                            
                            try {
                               // add ContentTransfer
                               DependentObjectType cntTransfer = new DependentObjectType();
                               cntTransfer.setClassId("ContentTransfer");
                               cntTransfer.setDependentAction("Insert");
                               // set ListOfObject
                               ListOfObject lob = new ListOfObject();
                               lob.setPropertyId("ContentElements");
                               // The content list is attached to the shared properties before it
                               // is filled; it is held by reference, so the content, MIME type and
                               // name added below are still sent with the create call.
                               lob.getValue().add(cntTransfer);
                            
                               modProps.getProperty().add(lob);
                            
                               // add InlineContent
                               InlineContent cnt = new InlineContent();
                               cnt.setBinary(new DataHandler(new DocFileDataSource(docFile)));
                            
                               // add Content
                               ContentData cntData = new ContentData();
                               cntData.setPropertyId("Content");
                               cntData.setValue(cnt);
                               cntTransfer.getProperty().add(cntData);
                            
                               // add MimeType
                               SingletonString mimeType = new SingletonString();
                               mimeType.setPropertyId("ContentType");
                               mimeType.setValue(ReleaseUtil.getMimeType(docFile));
                               cntTransfer.getProperty().add(mimeType);
                            
                               // add RetrievalName
                               SingletonString retrievalName = new SingletonString();
                               retrievalName.setPropertyId("RetrievalName");
                               retrievalName.setValue(docFile.getName());
                               cntTransfer.getProperty().add(retrievalName);
                               
                               
                               final String classId = connector.getDocClassSymbolicName(objectStoreId, docClassObjectId);
                               p8DocId = connector.createDocument(classId, modProps, objectStoreId);
                               // The content list is removed again so the next file's document
                               // does not also receive this file's content.
                               modProps.getProperty().remove(lob);
                               
                               connector.checkInDocument(p8DocId, objectStoreName, classId, createMinorVersion); 
                               // Overwritten for each file, so after the loop it holds the id of
                               // the last document created for the node.
                               context.setSharedObject("FilenetObjectIdOutput", p8DocId);

                               if (log.isDebugEnabled()) {
                                   log.debug("executeChanges returned document ID " + p8DocId);
                               }

                               if (unfileDocuments == false) {
                                   log.info("docTitle: " + documentTitle + " |folderPath: " + exportedFolderpath);
                                   connector.fileDocument(exportedFolderpath, documentTitle, p8DocId, objectStoreId, classId);
                               }
                               // Queued only after every call for this file has succeeded; the
                               // finally block then deletes it at once when deleteTempFiles is
                               // set.
                               filesToBeDeleted.add(docFile);
                             
                           } catch (Exception ex) {
                               throw new ReleaseException("Exception while uploading file: " + ex.getMessage(), ex);
                           } finally {
                               if (deleteTempFiles == true) {
                                 
                                   for (File f : filesToBeDeleted) {
                                       if (log.isDebugEnabled()) {
                                           log.debug("Deleting document file " + f.getAbsolutePath());
                                       }
                                       try {
                                           if (!f.delete()) {
                                               log.warn("Could not delete document file " + f.getAbsolutePath());
                                           }
                                           
                                       } catch (Exception ex) {
                                           log.error("Error while deleting document file " + f.getAbsolutePath(), ex);
                                       }
                                   }
                                   filesToBeDeleted.clear();
                               }
                           }
                        } 
                    }
                }
            }
        }
    }

    /**
     * Deletes each of the characters * / \ : ? ; " < > | wherever it occurs; for example "Invoice:
     * 12/3?" becomes "Invoice 123". Every other character is kept.
     */
    private static String normalizeDocumentTitle(String docTitle) {

        String normalizedDocTitle = docTitle;

        normalizedDocTitle = normalizedDocTitle.replaceAll("\\*", "");
        normalizedDocTitle = normalizedDocTitle.replaceAll("/", "");
        normalizedDocTitle = normalizedDocTitle.replaceAll("\\\\", "");
        normalizedDocTitle = normalizedDocTitle.replaceAll(":", "");
        normalizedDocTitle = normalizedDocTitle.replaceAll("\\?", "");
        normalizedDocTitle = normalizedDocTitle.replaceAll(";", "");
        normalizedDocTitle = normalizedDocTitle.replaceAll("\"", "");
        normalizedDocTitle = normalizedDocTitle.replaceAll("<", "");
        normalizedDocTitle = normalizedDocTitle.replaceAll(">", "");
        normalizedDocTitle = normalizedDocTitle.replaceAll("\\|", "");

        return normalizedDocTitle;
    }

    @Override
    public void stop() throws LifecycleException {
        //noop
    }


    /**
     * Returns this thread's factory, creating and storing it on first use; a failure to create one
     * is thrown as an unchecked RuntimeException.
     */
    private DatatypeFactory getDatatypeFactory() {
        DatatypeFactory dtf = xmldtFactory.get();
        if (dtf == null) {
            try {
                dtf = DatatypeFactory.newInstance();
            } catch (DatatypeConfigurationException ex) {
                throw new RuntimeException("Error while acquiring DatatypeFactory", ex);
            }
            xmldtFactory.set(dtf);
        }
        return dtf;
    }


    /**
     * Maps an evaluated value to a typed property by its declared type, which is matched
     * regardless of case; any value that does not fit its type falls through to a string property,
     * and a value whose text is empty yields null.
     */
    private ModifiablePropertyType getPropertyType(Object fieldValue, String p8Type) {

        // Lists are tested first, whatever the declared type, and become a one-element list
        // holding the list's text, so ["a", "b"] is sent as the single string "[a, b]".
        if (fieldValue instanceof java.util.List) {
            ListOfString ss = new ListOfString();
            List<String> li = ss.getValue();
            li.add(String.valueOf(fieldValue));
            return ss;
        }else if (p8Type.equalsIgnoreCase("boolean")) {
            SingletonBoolean sb = new SingletonBoolean();
            sb.setValue(Boolean.FALSE);
            if (fieldValue instanceof String) {
                sb.setValue(Boolean.parseBoolean("" + fieldValue));
                return sb;
            } else if (fieldValue instanceof Number) {
                // Number.equals(1) compares against an Integer, so only an Integer 1 gives true; a
                // Long 1L or a Double 1.0 gives false.
                sb.setValue(((Number) fieldValue).equals(1));
                return sb;
            }
        } else if (p8Type.equalsIgnoreCase("datetime")) {
            if (fieldValue instanceof Date) { // check type
                SingletonDateTime sdt = new SingletonDateTime();
                Date dt = (Date) fieldValue;
                // The date is converted through a calendar in the JVM's default time zone, and
                // that offset is carried into the XML value.
                GregorianCalendar cal = new GregorianCalendar();
                cal.setTime(dt);
                sdt.setValue(getDatatypeFactory().newXMLGregorianCalendar(cal));
                return sdt;
            }
        } else if (p8Type.equalsIgnoreCase("float") || p8Type.equalsIgnoreCase("Integer")) {
            if (fieldValue instanceof Number) {  // check type
                Number num = (Number) fieldValue;
                if (num instanceof Double || num instanceof Float || num instanceof BigDecimal) {
                    SingletonFloat64 sf = new SingletonFloat64();
                    sf.setValue(num.doubleValue());
                    return sf;
                } else {
                    SingletonInteger32 si = new SingletonInteger32();
                    // intValue narrows larger integers, so a Long of 4294967297 is stored as 1.
                    si.setValue(num.intValue());
                    return si;
                }
            }
        } else if (p8Type.equalsIgnoreCase("String")) {
            // String.valueOf turns a null value into the text "null", so a null value is sent as
            // "null" rather than being omitted.
            String val = String.valueOf(fieldValue);
            if (val != null && !val.isEmpty()) {
                SingletonString ss = new SingletonString();
                ss.setValue(val);
                return ss;
            }
        } else if (p8Type.equalsIgnoreCase("ID")) {
            String val = String.valueOf(fieldValue);
            if (val != null && !val.isEmpty()) {
                SingletonId ss = new SingletonId();
                ss.setValue(val);
                return ss;
            }
        }
        // values not matching their declared type fall back to a string property
        String val = String.valueOf(fieldValue);
        if (val != null && !val.isEmpty()) {
            SingletonString ss = new SingletonString();
            ss.setValue(val);
            return ss;
        }
        return null;
    }


    /**
     * Read-only data source over one file: every getInputStream call opens a new stream, so the
     * content can be read more than once, and the reader is responsible for closing each stream.
     */
    public static class DocFileDataSource implements DataSource {

        private final File docFile;

        public DocFileDataSource(File docFile) {
            this.docFile = docFile;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return new FileInputStream(docFile);
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            // Writing through this source is refused, because it is only used to supply upload
            // content.
            throw new IOException("Output not supported");
        }

        @Override
        public String getContentType() {
            // A fixed type whatever the file; the actual MIME type is sent separately as the
            // ContentType property.
            return "application/octet-stream";
        }

        @Override
        public String getName() {
            return docFile.getName();
        }

    }
}
