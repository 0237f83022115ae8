/*
 * Polls an IMAP or POP3 mailbox through JavaMail, turns each message into import items on disk,
 * and afterwards deletes the message or moves it to a success or failure folder. start() connects
 * the shared store, starts a keep-alive timer and resolves the watch, success and failure folders
 * from the configuration. poll() reconnects and re-resolves those folders when the store has
 * dropped, then hands control to the base class's poll. The overridden hooks below list messages,
 * extract items, delete messages and move them. Extraction is static and recursive: an embedded
 * email yields its own items inline, and only the first item produced at each level carries the
 * caller's split flags.
 */
package scanserver.importd.sources;

import com.miriria.importd.sources.DocumentSourceConfiguration;
import com.miriria.importd.sources.DocumentSourceException;
import com.miriria.importd.sources.ImportEngine;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.pop3.POP3Folder;
import com.sun.mail.pop3.POP3Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

import scanclient.model.EmailImportOptions;
import scanclient.model.UuidUtil;
import scanclient.util.AtomicFileOutputStream;
import scanclient.util.FileType;
import scanclient.util.FileUtils;
import scanclient.util.HtmlUtils;
import scanclient.util.NativeUtils;

import daltetec.scanning.FileImportInfo;
import daltetec.util.SafeMethods;

/**
 * Email document source backed by a JavaMail store (IMAP or POP3).
 */
public class JavamailSource extends EmailSource {

    private static final Logger LOG = Logger.getLogger(JavamailSource.class);

    /**
     * The one connected store, from which every folder field is looked up. poll() replaces it
     * after a disconnect, so folder handles taken from the old store must be fetched again.
     */
    private Store store = null;
    /**
     * Resolved lazily by getWatchFolder(). A null value means "look it up again on next use", and
     * poll() sets it to null after every reconnect and after every POP3 poll.
     */
    private Folder watchFolder = null;
    /**
     * Non-null only when the success action is MoveToDirectory. poll() relies on that: it
     * re-resolves a folder after a reconnect only if the field was already set.
     */
    private Folder successFolder = null;
    private Folder failureFolder = null;
    /**
     * Subdirectory of the engine's permanent failure directory. It is built and cached on first
     * use by getFailureDir().
     */
    private File failureDir;

    // Just for unit testing
    private boolean testFailDelete = false;
    /**
     * When true, moveEmail throws before touching either folder, so the move reports false and the
     * message stays where it is.
     */
    private boolean testFailMove = false;

    /**
     * Created in start() and cancelled and cleared in stop(). Its single task only probes the
     * connection and never reconnects.
     */
    private Timer keepAlive;
    private TimerTask kaTask = null;

    /**
     * Only hands the engine to the base class. Nothing connects until start() is called.
     */
    public JavamailSource(ImportEngine engine) {
        super(engine);
    }

    /**
     * Start the JavaMail source: connect to the store and look up the
     * configured watch and move-to folders.
     *
     * @throws DocumentSourceException
     */
    @Override
    public void start() throws DocumentSourceException {
        LOG.info("Starting JavamailSource...");

        // A missing configuration fails with a NullPointerException before any network work is
        // done.
        final EmailSourceConfiguration config = getConfiguration();
        if (config == null) {
            throw new NullPointerException("Null configuration");
        }
        if (!(config instanceof EmailSourceConfiguration)) {
            throw new DocumentSourceException("Invalid configuration class " + config.getClass().getName());
        }
        LOG.info("Source configuration name = " + config.getName());

        // -----------------------------------------------------
        // -----------------------------------------------------
        // Create the Store. Other folders are children of the store

        LOG.info(String.format("Creating store: url=%s, username=%s", config.getUrl(), config.getUsername()));

        try {
            // getStore connects immediately, so a bad URL, bad credentials or an unreachable
            // server fail here. NoSuchProviderException means no JavaMail provider matches the
            // URL's protocol; both errors are wrapped alike.
            store = getStore(config.getUrl(), config.getUsername(), config.getPassword());
        } catch (NoSuchProviderException nspe) {
            throw new DocumentSourceException("Failed to start JavamailSource", nspe);
        } catch (MessagingException me) {
            throw new DocumentSourceException("Failed to start JavamailSource", me);
        }

        // -----------------------------------------------------
        // -----------------------------------------------------
        // Start the keep-alive task. Right now this just tests if the imap or
        // pop3 connection is alive and logs if it is not
        startKeepAliveTask();

        // -----------------------------------------------------
        // -----------------------------------------------------
        // Get reference to watch folder.
        getWatchFolder();

        //
        // Other configuration parameters
        //
        LOG.info("Max retries on error: " + config.getMaxRetries());

        // -----------------------------------------------------
        // -----------------------------------------------------
        // Validate other folders, if they exist.
        // We do this only after we have confirmed that we can connect to the
        // store
        LOG.info(String.format("Success action = %s", config.getSuccessAction()));

        // A success folder is resolved only for the MoveToDirectory action; otherwise the field
        // stays null. A null or empty name raises a RuntimeException rather than a
        // DocumentSourceException.
        if (config.getSuccessAction() == DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory) {
            final String successfolderName = config.getSuccessMoveToFolder();
            if (successfolderName == null || successfolderName.isEmpty()) {
                throw new RuntimeException("Null/empty success folder name");
            }
            LOG.info(String.format("Success move to folder name = %s", successfolderName));
            try {
                // getFolderByName returns null for a folder that does not exist on the server.
                // Turning that null into an exception lets it share one catch with server errors,
                // and that catch adds the folder name to the message.
                successFolder = getFolderByName(store, successfolderName);
                if (successFolder == null) {
                    throw new Exception("No results");
                }
            } catch (Exception ex) {
                throw new DocumentSourceException("Failed to find succes move to folder " + successfolderName, ex);
            }
        }

        LOG.info(String.format("Failure action = %s", config.getFailureAction()));

        // Same rules as for the success folder: resolved only for MoveToDirectory, and a blank
        // name is rejected before any lookup.
        if (config.getFailureAction() == DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory) {
            final String failureFolderName = config.getFailureMoveToFolder();
            if (failureFolderName == null || failureFolderName.isEmpty()) {
                throw new RuntimeException("Null/empty failure folder name");
            }
            LOG.info(String.format("Failure move to folder name = %s", failureFolderName));
            try {
                failureFolder = getFolderByName(store, failureFolderName);
                if (failureFolder == null) {
                    throw new Exception("No results");
                }
            } catch (Exception ex) {
                throw new DocumentSourceException("Failed to find failure move to folder " + failureFolderName, ex);
            }
        }

        // -----------------------------------------------------
        // -----------------------------------------------------
        // Watch folder should not be identical to move-to folders
        if (EmailSource.foldersAreEqual(watchFolder, successFolder)) {
            throw new DocumentSourceException("Watch folder and success folder are identical");
        }
        if (EmailSource.foldersAreEqual(watchFolder, failureFolder)) {
            throw new DocumentSourceException("Watch folder and failure folder are identical");
        }
        // Success and failure folders are compared only when both were resolved; with either
        // action not being a move, the two cannot clash.
        if (successFolder != null && failureFolder != null && EmailSource.foldersAreEqual(successFolder, failureFolder)) {
            throw new DocumentSourceException("Success folder and failure folder are identical");
        }

        // -----------------------------------------------------
        // -----------------------------------------------------
        // Check other values
        final int errorHistoryDays = config.getErrorHistoryDays();
        // The error history length must be at least one day. Zero or a negative value stops
        // start() after the store and folders are already set up.
        if (errorHistoryDays <= 0) {
            throw new DocumentSourceException("Invalid value for ErrorHistoryDays: " + errorHistoryDays);
        }
        LOG.info(String.format("Keep error history = %d days", errorHistoryDays));

        LOG.info(String.format("Discard inline images = %s", config.isDiscardInlineImages()));

        LOG.info("JavamailSource started: " + config.getUniqueResourceId());
    }

    @Override
    public void stop() {
        LOG.info("Stopping JavamailSource...");
        // The timer is cancelled first so no keep-alive run probes a store that is being closed.
        // The folders are closed before the store they belong to.
        stopKeepAliveTask();
        // Closing with expunge=true permanently removes any messages still flagged DELETED in each
        // open folder. A null or already closed folder is skipped.
        safeCloseFolder(watchFolder, true);
        safeCloseFolder(successFolder, true);
        safeCloseFolder(failureFolder, true);
        SafeMethods.close(store);
        LOG.info("JavamailSource stopped");
    }

    @Override
    public void poll() throws DocumentSourceException {
        try {
            //
            // Reconnect if the store connection has been closed
            //
            if (store == null || !store.isConnected()) {
                // Reached both on the first poll after a dropped connection and whenever the store
                // field is null.
                LOG.debug("Connection closed. Re-opening...");
                try {
                    if (store != null) {
                        // The old store is closed before it is replaced; a failure here is wrapped
                        // the same way as a failed reconnect.
                        store.close();
                    }
                    // A fresh store is built from the current configuration, so credential or URL
                    // changes take effect on reconnect.
                    store = getStore();
                    // Folders are bound to the store they came from, so look them up again
                    watchFolder = null;
                    if (successFolder != null) {
                        // Folders that were resolved at start are looked up again by their
                        // configured names on the new store. Folders never resolved stay null.
                        successFolder = getFolderByName(store, getConfiguration().getSuccessMoveToFolder());
                    }
                    if (failureFolder != null) {
                        failureFolder = getFolderByName(store, getConfiguration().getFailureMoveToFolder());
                    }
                } catch (MessagingException ex) {
                    // Any failure while reconnecting aborts this poll. Because the finally block
                    // still runs, a POP3 watch folder is still closed.
                    throw new DocumentSourceException("Error while reconnecting", ex);
                }
                LOG.debug("Re-opened");
            }
            // The base class poll runs only once a connected store is in place.
            super.poll();
        } finally {
            // For POP3 only: close the watch folder so it is looked up again on the next poll
            if (watchFolder instanceof POP3Folder) {
                // For POP3, messages flagged DELETED by deleteEmail are actually removed only when
                // the folder is closed with expunge=true. Closing in finally applies pending
                // deletions even when the poll failed, and the folder is reopened fresh next time.
                safeCloseFolder(watchFolder, true);
                watchFolder = null;
            }
        }
    }

    @Override
    protected boolean isConnectionOpen() {
        // Reports only the store's connection state. Both the keep-alive task and the base class
        // can call it without side effects.
        return store.isConnected();
    }

    @Override
    protected List<EmailItem> pollForEmails(int maxMessageCount) throws DocumentSourceException {
        try {
            LOG.trace("Polling for emails...");

            // Re-resolves the watch folder if a reconnect or a previous POP3 poll cleared it.
            getWatchFolder();

            List<EmailItem> messages = new ArrayList<>();

            // Read the watch folder for all emails.
            if (!watchFolder.isOpen()) {
                LOG.trace("Opening watch folder");
                // Read-write mode is needed because deleteEmail and moveEmail later set flags and
                // expunge on messages from this folder.
                watchFolder.open(Folder.READ_WRITE);
            }
            // All messages are fetched; the count limit is applied only while building the list
            // below.
            Message[] watchMessages = watchFolder.getMessages();
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Found %d messages in watch folder", watchMessages.length));
            }

            // Create an EmailItem object for each email
            if (watchMessages.length > 0) {
                // Messages may be deleted or expunged on the server while we
                // work on them, in which case most getters throw. Each message
                // is therefore handled in its own try-catch block.
                for (Message message : watchMessages) {

                    try {
                        // The DELETED flag is only logged. A message flagged but not yet expunged
                        // is still turned into an item.
                        boolean deleted = message.getFlags().contains(Flags.Flag.DELETED);
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(String.format("Message class=%s, number=%d, expunged=%s, deleted=%s",
                                    message.getClass(), message.getMessageNumber(), message.isExpunged(), deleted));
                        }

                        // Expunged messages are skipped silently and do not count toward the
                        // limit.
                        if (!message.isExpunged()) {
                            // This throws if the email does not have exactly one message-id
                            final String emailId = getMessageId(message, false);
                            if (LOG.isDebugEnabled()) {
                                LOG.debug(String.format("email subject=%s, message-Id=%s", message.getSubject(), emailId));
                            }
                            messages.add(new EmailItem(message, emailId));
                            // A limit of zero or less means no limit. With a limit of 10, the loop
                            // stops once the tenth item is added; skipped and failed messages do
                            // not count.
                            if (maxMessageCount > 0 && messages.size() >= maxMessageCount) {
                                break;
                            }
                        }
                    } catch (DocumentSourceException | MessagingException ex) {
                        // One bad message never stops the loop; the remaining messages are still
                        // examined.
                        LOG.error(String.format("Error getting email: " + ex));
                    }
                }

                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Got %d (non-expunged) messages from watch folder", messages.size()));
                }
            }

            // Check for any known problem emails. Remove these from the list
            removeIgnoredEmails(messages);

            return messages;
        } catch (Exception ex) {
            // Failures outside the per-message handling, such as opening the folder or reading its
            // message list, abort the whole listing.
            throw new DocumentSourceException("Error while getting emails", ex);
        }
    }

    @Override
    protected List<FileImportInfo> extractImportInfos(EmailItem email, EmailImportOptions options, boolean splitDoc, boolean splitFolder, File tmpDir) throws Exception {
        // Top-level extraction starts at nesting level 1 with isAttachment false, so a top-level
        // message needs exactly one message-id header in the property extraction.
        return extractImportInfos(email, getConfiguration(), options, splitDoc, splitFolder, tmpDir, 1, false);
    }

    /**
     * The context only changes the trace text. The result is the live connection state, and
     * nothing is reopened here.
     */
    protected boolean keepAlive(String context) {
        if (context != null) {
            LOG.trace("Executing keep-alive for " + context);
        } else {
            LOG.trace("Executing keep-alive");
        }
        return isConnectionOpen();
    }

    /**
     * Reuses the cached folder until start() or poll() clears the field. It must run after the
     * store is set, because the lookup goes through it.
     */
    private Folder getWatchFolder() throws DocumentSourceException {
        if (watchFolder == null) {

            // ---------------------------------------------------------
            // ---------------------------------------------------------
            // Get reference to the watch folder
            final String watchFolderName = getConfiguration().getWatchFolderName();
            // A blank watch folder name is a configuration error and is raised as a
            // RuntimeException, not a DocumentSourceException.
            if (watchFolderName == null || watchFolderName.isEmpty()) {
                throw new RuntimeException("Null/empty watch folder name");
            }
            LOG.info("Watch folder name = " + watchFolderName);

            try {
                // A missing folder (null result) and a server error both end in the same
                // DocumentSourceException, which names the folder.
                watchFolder = getFolderByName(store, watchFolderName);
                if (watchFolder == null) {
                    throw new Exception("No results");
                }
            } catch (Exception ex) {
                throw new DocumentSourceException("Failed to find watch folder " + watchFolderName, ex);
            }
        }

        return watchFolder;
    }

    //--------------------------------------------------------------------------
    // Statics
    //--------------------------------------------------------------------------
    private static void safeCloseFolder(Folder folder, boolean expunge) {
        // Closing errors are only logged, so stop() and the POP3 cleanup in poll() always reach
        // their later steps.
        try {
            if (folder != null && folder.isOpen()) {
                folder.close(expunge);
            }
        } catch (MessagingException ex) {
            LOG.warn(String.format("Failed to close folder %s with expunge=%s: %s", folder.getName(), expunge, ex));
        }
    }

    /**
     * Get the JavaMail session, created with default properties.
     */
    private static Session getSession() {
        //
        // Set up the properties and get the JavaMail session.
        //
        Properties defaultProps = new Properties();

        // Session.getDefaultInstance returns one process-wide session, and only the properties
        // passed on its first creation are used. The store URL therefore carries the protocol and
        // server details.
        Session session = Session.getDefaultInstance(defaultProps);

        return session;
    }

    protected static List<FileImportInfo> extractImportInfos(EmailItem email,
            EmailSourceConfiguration config,
            EmailImportOptions options,
            boolean splitDoc, boolean splitFolder,
            File tmpDir, int level,
            boolean isAttachment)
            throws MessagingException, IOException, DocumentSourceException {

        // The item's message is stored untyped and is cast here. An embedded email arrives as a
        // Part and relies on being a Message. The id is used only in the debug line before the
        // work is handed to the Message overload.
        final Message message = (Message) email.message;
        final String emailId = email.id;
        final boolean discardInline = config.isDiscardInlineImages();
        final String msgSubject = message.getSubject();

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Extracting items from email %s, subject=%s, dir=%s, discardInline=%s",
                    emailId, msgSubject, tmpDir.getAbsolutePath(), discardInline));
        }

        return extractImportInfos(message, config, options,
                splitDoc, splitFolder, tmpDir, level, isAttachment);
    }

    protected static List<FileImportInfo> extractImportInfos(Message message,
            EmailSourceConfiguration config,
            EmailImportOptions options,
            boolean splitDoc, boolean splitFolder,
            File tmpDir, int level,
            boolean isAttachment)
            throws MessagingException, IOException, DocumentSourceException {

        // Items are appended in this order: original eml, image eml, text body, HTML body, then
        // attachments. An embedded email's items are placed where its attachment occurs.
        List<FileImportInfo> extracted = new ArrayList<>();

        // Inline images are dropped only when this option is set; see the attachment loop.
        final boolean discardInline = config.isDiscardInlineImages();

        // ----------------------------------------------------------------
        // ----------------------------------------------------------------
        // Generate a reasonably unique filename for all the extraction files
        String uuidForFilename = UuidUtil.generateUuid();

        // ----------------------------------------------------------------
        // ----------------------------------------------------------------
        // Get email properties, needed even it there are only attachments
        final Map<String, String> messageProps = extractEmailProperties(message, isAttachment);

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Message ContentType=%s", message.getContentType()));
        }

        // All body files of one message share a single generated base name, so the eml, text and
        // HTML files read as "<uuid>.eml", "<uuid>.txt" and "<uuid>.html". A single eml file
        // serves both the original and the image version.
        if (options.isImportOriginalEmail() || options.isImportImageVersion()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Job requires original version of email. Importing eml version of email.");
            }

            // Save the whole email as an .eml file; it is used both for the
            // original version and for the image version
            String emlFilename = uuidForFilename + ".eml";
            File tmpEmlFile = FileUtils.uniqueFilename(new File(tmpDir, emlFilename));
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Saving email as .eml to file %s", tmpEmlFile.getAbsolutePath()));
            }
            try {
                // The whole raw message is streamed into the file through the atomic writer. IO
                // and messaging errors keep their type, while any other checked exception is
                // wrapped in a RuntimeException.
                AtomicFileOutputStream.writeAtomically(tmpEmlFile, uos -> message.writeTo(uos));
            } catch (IOException | MessagingException ce) {
                throw ce;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            // The file must exist after writing; otherwise the extraction of this message fails
            // instead of producing an item that points at nothing.
            if (!tmpEmlFile.exists()) {
                throw new DocumentSourceException(
                        String.format("Email file '%s' not found!", tmpEmlFile.getAbsolutePath()));
            }
            if (options.isImportOriginalEmail()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Job requires original version of email. Importing eml version of email as edoc.");
                }
                // The original item and the image item point at the same eml file with the same
                // display name, and differ only in the final constructor flag.
                final FileImportInfo fii = new FileImportInfo(tmpEmlFile,
                        splitDoc,
                        splitFolder,
                        messageProps,
                        true,
                        emlFilename,
                        FileType.EML,
                        true);
                // Only the first item produced at this level gets the caller's split flags; every
                // later item gets false. For example, with original and text both enabled and
                // splitDoc true, the eml item carries true and the text item false.
                splitDoc = false;
                splitFolder = false;
                extracted.add(fii);
            }
            if (options.isImportImageVersion()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Job requires image version of email. Importing eml version of email as images");
                }
                final FileImportInfo fii = new FileImportInfo(tmpEmlFile,
                        splitDoc,
                        splitFolder,
                        messageProps,
                        true,
                        emlFilename,
                        FileType.EML,
                        false);
                splitDoc = false;
                splitFolder = false;
                extracted.add(fii);
            }
        }

        if (options.isImportTextVersion()) {
            // A null or empty text body produces no item. In that case the split flags stay set
            // for whichever item comes next.
            String txt = JavaMailUtils.getBodyByType(message,
                    JavaMailUtils.ExtractionType.Text);

            if (txt != null && !txt.isEmpty()) {

                if (options.isImportIncludeHeader()) {
                    // The header block is built from From, sent date, subject and the To and Cc
                    // lists, then merged into the body by the HTML utility.
                    final Map<String, Object> mailInfo = createMailInfo(message);
                    txt = HtmlUtils.addMailHeaderToBody(HtmlUtils.BodyTypes.TEXT, txt, mailInfo);
                }
                String txtFilename = uuidForFilename + ".txt";

                File bodyTxtFile = FileUtils.uniqueFilename(new File(tmpDir, txtFilename));
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Saving text body to file %s", bodyTxtFile.getAbsolutePath()));
                }
                // Text is written as UTF-8 regardless of the charset the email used. File type
                // detection then runs on the written file.
                FileUtils.writeToFile(bodyTxtFile, txt, "UTF-8");

                // Text is always written as UTF-8
                FileType ft = FileType.detect(bodyTxtFile);
                FileImportInfo fii = new FileImportInfo(bodyTxtFile,
                        splitDoc,
                        splitFolder,
                        messageProps,
                        true,
                        txtFilename,
                        ft,
                        false);
                splitDoc = false;
                splitFolder = false;
                extracted.add(fii);
            }
        }

        if (options.isImportHtmlVersion()) {
            String html = JavaMailUtils.getBodyByType(message, JavaMailUtils.ExtractionType.Html);

            if (html != null && !html.isEmpty()) {

                if (options.isImportIncludeHeader()) {
                    final Map<String, Object> mailInfo = createMailInfo(message);
                    html = HtmlUtils.addMailHeaderToBody(HtmlUtils.BodyTypes.HTML, html, mailInfo);
                }
                String htmlFilename = uuidForFilename + ".html";
                File bodyHtmlFile = FileUtils.uniqueFilename(new File(tmpDir, htmlFilename));
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Saving html body to file %s", bodyHtmlFile.getAbsolutePath()));
                }
                // The charset is taken from the HTML content itself. A null result means it is
                // unavailable in this runtime, and the whole extraction of this message fails.
                String encoding = HtmlUtils.getHtmlEncoding(html);
                if (encoding == null) {
                    throw new DocumentSourceException("Encoding(s) found in HTML content not available in current Java runtime");
                }
                FileUtils.writeToFile(bodyHtmlFile, html, encoding);

                FileType ft = FileType.detect(bodyHtmlFile);
                FileImportInfo fii = new FileImportInfo(bodyHtmlFile,
                        splitDoc,
                        splitFolder,
                        messageProps,
                        true,
                        htmlFilename,
                        ft,
                        false);
                splitDoc = false;
                splitFolder = false;
                extracted.add(fii);
            }
        }

        if (options.isImportRtfVersion()) {
            // RTF output is only warned about; no item is produced.
            LOG.warn("Job requires RTF version of email, but it is not supported");
        }

        // Import attachments here
        if (options.isImportAttachments()) {
            // The level is passed through only for trace output and for nested multiparts.
            List<Part> atts = JavamailSource.getAttachmentsFromMessage(message, level);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Email has %d attachments", atts.size()));
            }

            // In a delivery report (multipart/report), an embedded original message is saved as a
            // plain file instead of being unpacked recursively.
            final boolean isDSN = new ContentType(message.getContentType()).match("multipart/report");

            for (Part att : atts) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Attachment: class=%s, filename=%s, contentType=%s, disposition=%s, size=%d",
                            att.getClass().getName(), att.getFileName(), att.getContentType(),
                            att.getDisposition(), att.getSize()));
                }

                // ------------------------------------------------------------
                // *Ignore* inline images here, if told to discard them
                // ------------------------------------------------------------
                if (att.isMimeType("image/*") && "inline".equalsIgnoreCase(att.getDisposition()) && discardInline) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Attachment is inline image, ignoring it.");
                    }
                    continue;
                }
                // ------------------------------------------------------------
                // Embedded email ?
                // ------------------------------------------------------------
                if (att.isMimeType("message/rfc822")) {
                    if (isDSN) {
                        final FileImportInfo fii = saveAttachment(att,
                                options,
                                splitDoc,
                                splitFolder,
                                tmpDir);
                        splitDoc = false;
                        splitFolder = false;
                        extracted.add(fii);
                        continue;
                    }

                    // The content of a message/rfc822 part is expected to be a Part. Anything else
                    // is skipped with no item, through the continue below.
                    final Object content = att.getContent();
                    if (content instanceof Part) {
                        final Part embeddedMessage = (Part) content;

                        // With isAttachment true, a missing message-id gets a generated dummy id.
                        // Several message-id headers still throw, which fails extraction of the
                        // whole outer email.
                        final String embeddedEmailId = getMessageId(embeddedMessage, true);

                        if (LOG.isDebugEnabled()) {
                            LOG.debug(String.format("Attachment is embedded email %s", embeddedEmailId));
                        }

                        // Recursively call ourself to get the import items for the embedded email
                        List<FileImportInfo> fiis = extractImportInfos(new EmailItem(embeddedMessage, embeddedEmailId),
                                config,
                                options,
                                options.isCreateDocumentForEmbeddedEmail(),
                                options.isCreateFoldersForEmbeddedEmails(),
                                tmpDir,
                                level + 1,
                                true);

                        // Add these items to our list of import items
                        extracted.addAll(fiis);
                    }
                    continue;
                }

                // ------------------------------------------------------------
                // Normal attachment
                // ------------------------------------------------------------
                final FileImportInfo fii = saveAttachment(att,
                        options,
                        splitDoc,
                        splitFolder,
                        tmpDir);
                splitDoc = false;
                splitFolder = false;
                extracted.add(fii);
            } // For loop
        } // If import attachments?

        return extracted;
    }

    private static FileImportInfo saveAttachment(Part att,
            EmailImportOptions options,
            boolean splitDoc, boolean splitFolder,
            File tmpDir)
            throws MessagingException, IOException {
        // ------------------------------------------------------------
        // Normal attachment
        // ------------------------------------------------------------

        String attFileName = att.getFileName();
        final ContentType ct = new ContentType(att.getContentType());
        // A machine-readable delivery-status part always gets a fixed .txt name, overriding any
        // filename it came with.
        if (ct.match("message/delivery-status")) {
            attFileName = "DSN_MR.txt";
        }

        // A blank or whitespace-only name counts as missing. The name then becomes "attachment."
        // plus the extension derived from the content type, or just "attachment" when none is
        // known.
        if (attFileName == null || attFileName.trim().isEmpty()) {
            // Attachment did not come with a filename. This is OK, make up
            // a filename based on the attachment content-type
            final String ext = JavaMailUtils.getExtensionFromContentType(att.getContentType());
            if (ext != null) {
                attFileName = "attachment." + ext;
            } else {
                attFileName = "attachment";
            }
        } else {
            attFileName = attFileName.trim();
        }
        String attExt = FileUtils.extractFileExtension(attFileName);
        // The file on disk is named by a fresh UUID plus the extension of the attachment's name,
        // or by the bare UUID when there is no extension. The attachment's own name is kept only
        // as the display name and never becomes a path on disk.
        String attTempFileName = UuidUtil.generateUuid() + (!attExt.isEmpty() ? "." + FileUtils.extractFileExtension(attFileName) : "");
        File attTempFile = FileUtils.uniqueFilename(new File(tmpDir, attTempFileName));
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Saving attachment to file %s", attTempFile.getAbsolutePath()));
        }
        // The stream is closed in finally even when copying to disk fails.
        final InputStream is = att.getInputStream();
        try {
            FileUtils.toFile(is, attTempFile);
        } finally {
            SafeMethods.close(is);
        }

        // --------------------------------------------------------------
        // --------------------------------------------------------------
        // Use our own FileType detection which may detect an extension
        // from the content -- we need to do this atleast for DSN email items
        // --------------------------------------------------------------
        // --------------------------------------------------------------
        final FileType ft = FileType.detect(attTempFile);

        // An attachment gets a split request either from the caller's flag or from the
        // create-documents option. Unlike body items, it carries no email properties.
        final FileImportInfo fii = new FileImportInfo(attTempFile,
                splitDoc || options.isCreateDocuments(),
                splitFolder,
                null, // attachments do not have email properties
                true,
                attFileName,
                ft,
                false);

        return fii;
    }

    private static Map<String, Object> createMailInfo(Message message) throws MessagingException, IOException {
        // Builds the map used to prepend a mail header to text or HTML bodies. Only the first From
        // address is used, and it yields null name and address when it is not an InternetAddress.
        final Map<String, Object> mailInfo = new HashMap<>();

        final Address[] fromArr = message.getFrom();
        final Address from = fromArr != null && fromArr.length > 0 ? fromArr[0] : null;
        final InternetAddress fromAddr = from instanceof InternetAddress ? (InternetAddress) from : null;
        mailInfo.put("EmailSenderName", fromAddr != null ? fromAddr.getPersonal() : null);
        mailInfo.put("EmailSenderAddress", fromAddr != null ? fromAddr.getAddress() : null);

        mailInfo.put("EmailSentDate", message.getSentDate());
        mailInfo.put("EmailSubject", message.getSubject());
        final List<String[]> recipientToList = new ArrayList<String[]>();
        final List<String[]> recipientCcList = new ArrayList<String[]>();

        // Each recipient becomes a two-element array holding the personal name (possibly null) and
        // the address. A message without To or Cc headers gives an empty list.
        final Address[] addressArrayTo = message.getRecipients(Message.RecipientType.TO);
        if (addressArrayTo != null) {
            for (final Address toAddr : addressArrayTo) {
                final InternetAddress recAddr = toAddr instanceof InternetAddress ? (InternetAddress) toAddr : null;
                recipientToList.add(new String[]{recAddr.getPersonal(), recAddr.getAddress()});
            }
        }

        final Address[] addressArrayCc = message.getRecipients(Message.RecipientType.CC);
        if (addressArrayCc != null) {
            for (final Address ccAddr : addressArrayCc) {
                final InternetAddress recAddr = ccAddr instanceof InternetAddress ? (InternetAddress) ccAddr : null;
                recipientCcList.add(new String[]{recAddr.getPersonal(), recAddr.getAddress()});
            }
        }

        mailInfo.put("EmailrecipientTo", recipientToList);
        mailInfo.put("EmailrecipientCc", recipientCcList);

        return mailInfo;
    }

    private static Map<String, String> extractEmailProperties(final Message message, boolean isAttachment) {
        // Collects flat string properties for the email item. The first exception stops filling,
        // and the properties added so far are still returned; for example, a missing message-id on
        // a top-level email leaves out messageDeliveryTime.
        final Map<String, String> props = new HashMap<>();

        try {
            _put(props, "import", Boolean.toString(true));

            // Recipient numbering continues across the types. Two To and one Cc recipient give
            // recipient.1 and recipient.2 as TO and recipient.3 as CC, and BCC recipients then
            // start at 4.
            int i = 1;
            // To
            i = extractRecipientProperties(message, Message.RecipientType.TO, props, i);

            // CC
            i = extractRecipientProperties(message, Message.RecipientType.CC, props, i);

            // BCC
            i = extractRecipientProperties(message, Message.RecipientType.BCC, props, i);

            // Extract reply-to, sender, etc
            // In the end, we settle for just one

            // Reply To
            final Address[] replyArr = message.getReplyTo();
            // Only the first Reply-To address is kept, and it becomes null when missing or not an
            // InternetAddress.
            final Address replyTo = replyArr != null && replyArr.length > 0 ? replyArr[0] : null;
            final InternetAddress replyToAddr = replyTo instanceof InternetAddress ? (InternetAddress) replyTo : null;
            _put(props, "replyTo", replyToAddr);

            // From
            final Address[] fromArr = message.getFrom();
            final Address from = fromArr != null && fromArr.length > 0 ? fromArr[0] : null;
            final InternetAddress fromAddr = from instanceof InternetAddress ? (InternetAddress) from : null;

            // Sender: IMAP and POP3 messages have a "Sender" header getter,
            // otherwise fall back to the first "From" address
            final InternetAddress senderAddr;
            // IMAP and POP3 messages read the Sender header. Any other message, such as an
            // embedded one, falls back to the first From address.
            if (message instanceof IMAPMessage) {
                final Address addr = ((IMAPMessage) message).getSender();
                senderAddr = addr instanceof InternetAddress ? (InternetAddress) addr : null;
            } else if (message instanceof POP3Message) {
                final Address addr = ((POP3Message) message).getSender();
                senderAddr = addr instanceof InternetAddress ? (InternetAddress) addr : null;
            } else {
                senderAddr = fromAddr;
            }

            _put(props, "senderSmtpAddress", senderAddr != null ? senderAddr.getAddress() : null);

            _put(props, "senderName", senderAddr != null ? senderAddr.getPersonal() : null);

            _put(props, "subject", message.getSubject());

            _put(props, "clientSubmitTime", message.getSentDate());

            // For an embedded email, isAttachment true lets a missing message-id become a
            // generated dummy id instead of ending the property collection.
            _put(props, "internetMessageId", getMessageId(message, isAttachment));
            // messageDeliveryTime
            _put(props, "messageDeliveryTime", message.getReceivedDate());

        } catch (Exception ex) {
            LOG.error("Error while getting email properties", ex);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Extracted %d email properties", props.size()));
        }

        return props;
    }

    /**
     * Adds the type, display name and SMTP address of each recipient of the
     * given type to the properties, numbering them from recipientNum.
     *
     * @param message
     * @param recipientType
     * @param props
     * @param recipientNum
     * @return the number to use for the next recipient
     * @throws MessagingException
     */
    private static int extractRecipientProperties(Message message, Message.RecipientType recipientType,
            Map<String, String> props, int recipientNum)
            throws MessagingException {
        // Recipients that are not InternetAddress are skipped and use up no number. The type label
        // is the recipient type's name in upper case, such as "TO", "CC" or "BCC".
        int i = recipientNum;
        final Address[] arr = message.getRecipients(recipientType);
        if (arr != null && arr.length != 0) {
            for (Address addr : arr) {
                if (addr instanceof InternetAddress) {
                    final InternetAddress iaddr = (InternetAddress) addr;
                    _put(props, String.format("recipient.%d.type", i), recipientType.toString().toUpperCase());
                    _put(props, String.format("recipient.%d.displayName", i), iaddr.getPersonal());
                    _put(props, String.format("recipient.%d.smtpAddress", i), iaddr.getAddress());
                    i++;
                }
            }
            // Both branches return the next free number, so a type with no recipients passes the
            // counter through unchanged.
            return i;
        }
        return i;
    }

    /**
     * Return a list of the attachments contained in a message. Mail messages
     * contain attachments in line, and it can be difficult to tell what and
     * when a part is an attachment. This method returns the parts which are to
     * be considered attachments.
     *
     * @param message The message is the email object itself returned from
     * Javamail.
     * @return Returns the parts which are attachments.
     */
    public static List<Part> getAttachmentsFromMessage(final Part message, int level)
            throws IOException, MessagingException {
        final List<Part> atts = new ArrayList<>();

        // A multipart message is searched part by part. A single non-text message is itself
        // treated as one attachment. A plain text or HTML message yields an empty list, because
        // its body is handled by the body extraction.
        if (message.isMimeType("multipart/*")) {
            final Multipart multipart = (Multipart) message.getContent();

            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Message Mime Type is multipart with %s parts, level=%d",
                        multipart.getCount(), level));
            }

            atts.addAll(getAttachmentsFromMultipart(multipart, level));
        } else if (!message.isMimeType("text/*")) {
            // If total message is not multipart, it is possible it contains
            // only one attachment and no body text
            atts.add(message);
        }
        return atts;
    }

    private static List<Part> getAttachmentsFromMultipart(final Multipart multipart, int level)
            throws IOException, MessagingException {
        final List<Part> atts = new ArrayList<>();

        final int count = multipart.getCount();
        final ContentType ct = new ContentType(multipart.getContentType());
        // In a delivery report only the parts at index 1 (status fields) and 2 (original message)
        // are taken. Index 0 is never returned, and a report with a single part yields nothing.
        if (ct.match("multipart/report")) {
            // A DSN MDN has two BodyParts that we are interested in:
            // 1. First part is human readable content - we ignore it
            // 2. Second part is has header fields describing the failure situation
            // 3. Third part is the original message
            if (count >= 2) {
                atts.add(multipart.getBodyPart(1));
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("'%s' part did not contain the machine-readable response", "multipart/report"));
                }
            }
            if (count >= 3) {
                atts.add(multipart.getBodyPart(2));
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("'%s' part did not contain the original email", "multipart/report"));
                }
            }
        } else {
            // Every other multipart is searched in order, and nested multiparts are walked
            // depth-first through getAttachmentsFromPart.
            for (int i = 0; i < count; i++) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("Getting attachments from part %d/%d, level=%d", i + 1, count, level));
                }
                final Part part = multipart.getBodyPart(i);
                atts.addAll(getAttachmentsFromPart(part, level));
            }
        }
        return atts;
    }

    private static List<Part> getAttachmentsFromPart(final Part part, int level)
            throws IOException, MessagingException {
        final List<Part> atts = new ArrayList<>();

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("Part: level=%d, contentType=%s, fileName=%s, disposition=%s",
                    level, part.getContentType(), part.getFileName(),
                    part.getDisposition()));
        }
        // A nested multipart is searched one level deeper, including the special handling of
        // delivery reports.
        if (part.isMimeType("multipart/*")) {
            final Multipart multipart = (Multipart) part.getContent();

            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Body Part Mime Type is multipart with %d parts", multipart.getCount()));
            }

            // Recursively add attachments of the multipart
            return getAttachmentsFromMultipart(multipart, level + 1);
        } else if (part.isMimeType("text/*")) {
            // Text parts count as attachments only if they have a filename
            String fn = part.getFileName();
            // A text part counts as an attachment only when it has a non-blank filename. A
            // nameless text part is treated as message body.
            if (fn != null && !fn.trim().isEmpty()) {
                LOG.trace("Adding text Part because it has a filename");
                atts.add(part);
            } else {
                LOG.trace("Ignoring non-attachment Body Part because it is either text/plain or text/html");
            }
        } else {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Got attachment at body part: level=%d, class=%s",
                        level, part.getClass().getName()));
            }
            // Any other type, including images, binary files and message/rfc822 parts, is returned
            // as an attachment.
            atts.add(part);
        }

        return atts;
    }

    // Wrap HTML content in a minimal HTML document with a UTF-8 charset.
    @Deprecated
    private static String fixHtmlWrapping(String result) {
        return "<!DOCTYPE html>\n"
                + "<html>\n"
                + "<head><meta charset=\"utf-8\"/></head>\n"
                + "<body>\n"
                + result + "\n"
                + "</body>\n"
                + "</html>\n";
    }

    @Override
    protected boolean deleteEmail(EmailItem email, boolean permanentFailure) {
        try {
            final Message message = (Message) email.message;
            // POP3 has no folders to move to, so a permanently failed POP3 email is first saved to
            // disk. If saving fails, false is returned and the message is left unflagged.
            if (message.getFolder() instanceof POP3Folder && permanentFailure) {
                // POP3 folders can only delete emails
                final boolean saved = saveEmailToPermanentFailureDir(email);
                if (!saved) {
                    return false;
                }
            }
            LOG.info("Deleting email " + email.id);
            if (testFailDelete) {
                LOG.debug("Pretending to fail to delete email");
                // The simulated failure happens before the flag is set, so the message stays
                // unchanged and the method returns false.
                throw new MessagingException("Test delete error");
            }
            message.setFlag(Flags.Flag.DELETED, true);

            // expunge() is only applied to IMAP folders
            if (message.getFolder() instanceof IMAPFolder) {
                // IMAP removes the flagged message right away through expunge. POP3 deletions are
                // applied only when poll() closes the folder with expunge=true.
                message.getFolder().expunge();
            }
            LOG.info("Deleted email " + email.id);
            return true;
        } catch (Exception ex) {
            LOG.warn(String.format("Failed to delete email %s: %s", email.id, ex));
            return false;
        }
    }

    @Override
    protected boolean moveEmailToSuccessFolder(EmailItem email) {
        // Uses the folder resolved in start() or re-resolved after a reconnect.
        return moveEmail(email, successFolder);
    }

    @Override
    protected boolean moveEmailToFailureFolder(EmailItem email) {
        return moveEmail(email, failureFolder);
    }

    private boolean moveEmail(EmailItem email, Folder moveToFolder) {
        try {
            // Any exception, including one from a missing folder, is caught below and reported as
            // false.
            final String moveToFolderName = moveToFolder.getFullName();
            LOG.info(String.format("Moving email %s to %s", email.id, moveToFolderName));
            if (testFailMove) {
                LOG.debug("Pretending to fail to move email");
                throw new MessagingException("Test move error");
            }

            // The message is copied to the other folder, then marked as
            // deleted in the current folder and expunged.
            if (!moveToFolder.isOpen()) {
                // The destination must be open read-write before messages can be appended to it.
                moveToFolder.open(Folder.READ_WRITE);
            }

            final Message message = (Message) email.message;

            final Folder fromFolder = message.getFolder();
            LOG.debug(String.format("From folder has %d messages, dest folder has %d messages",
                    fromFolder.getMessageCount(), moveToFolder.getMessageCount()));

            // The copy constructor needs a MimeMessage and gives an editable copy, so the original
            // stays untouched if the append fails. The header holds the current time in epoch
            // milliseconds as a decimal string, and saveChanges updates the copy's headers before
            // it is appended.
            final Message messageCopy = new MimeMessage((MimeMessage) message);
            long now = System.currentTimeMillis();
            messageCopy.setHeader("modifiedDateMillis",
                    // Setting modified date to now so we can check the "age"
                    // of an email for re-tries etc
                    "" + now);
            messageCopy.saveChanges();
            moveToFolder.appendMessages(new Message[]{messageCopy});

            message.setFlag(Flags.Flag.DELETED, true);
            // The copy is appended before the original is flagged and expunged. If the expunge
            // fails, false is returned while the copy already exists in the destination. Expunge
            // removes every flagged message in the source folder, not only this one.
            fromFolder.expunge();
            LOG.debug(String.format("After move, from folder has %d messages, dest folder has %d messages",
                    fromFolder.getMessageCount(), moveToFolder.getMessageCount()));

            LOG.info(String.format("Moved email %s to %s", email.id, moveToFolderName));
            return true;
        } catch (Exception ex) {
            LOG.warn(String.format("Failed to move email %s: %s", email.id, ex));
            return false;
        }
    }

    // Get the message ID uniquely identify a message.
    public static String getMessageId(Part message, boolean isAttachment) throws MessagingException, DocumentSourceException {
        // Get all "message-id" headers. Most of the time, this will give one value
        final String[] hdrs = message.getHeader("message-id");
        if (hdrs != null && hdrs.length == 1) {
            return hdrs[0];
        }

        // For attachments without a message-ID we generate a dummy message-ID
        if (hdrs == null && isAttachment) {
            return "<" + UUID.randomUUID().toString() + "@dummy.message.id.missing.from.attachment>";
        }

        // Email was not an attachment or it was an attachment with multiple message-IDs
        if (hdrs == null) {
            throw new DocumentSourceException("No message-id header");
        } else {
            throw new DocumentSourceException("Cannot determine message-id");
        }
    }

    private Store getStore() throws NoSuchProviderException, MessagingException {
        // Used on reconnect. The configuration is read anew each time, so current values are used.
        EmailSourceConfiguration config = getConfiguration();
        return getStore(config.getUrl(), config.getUsername(), config.getPassword());
    }

    public static Store getStore(String url, String username, String password) throws NoSuchProviderException, MessagingException {
        // Get handle to the store. This is similar to a database connection.
        URLName urlName = new URLName(url);
        Store store = getSession().getStore(urlName);

        // Connect right away so we know whether or not the connection was successful
        store.connect(username, password);

        // The caller should close the Store when done with it.

        return store;
    }

    public static Folder getFolderByName(Store store, String folderName) throws MessagingException {
        // Returns null if the folder does not exist.

        Folder folder = store.getFolder(folderName);
        // store.getFolder can return a handle for a folder that does not exist. exists() asks the
        // server, and a folder that is absent gives null. The folder is returned unopened.
        if (folder != null && folder.exists()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Got Folder name=%s, full name=%s, url name=%s",
                        folder.getName(), folder.getFullName(), folder.getURLName()));
            }
            return folder;
        }
        return null;
    }

    private void startKeepAliveTask() {
        LOG.debug("Starting keep-alive task");
        // Timer(String) starts a non-daemon thread named after the source, which lives until
        // cancel() in stopKeepAliveTask.
        keepAlive = new Timer(String.format("Keep-alive task (%s)",
                getConfiguration().getName()));
        // The first run comes 5 seconds after start and then every 5 seconds. A closed connection
        // is only logged; reconnecting is left to poll().
        keepAlive.schedule(kaTask = new TimerTask() {

            @Override
            public void run() {
                if (!keepAlive(null)) {
                    LOG.debug("Keep-alive reported a closed store connection!");
                }
            }
        }, 5 * 1000/*5 seconds*/, 5 * 1000);
    }

    private void stopKeepAliveTask() {
        LOG.debug("Stoping keep-alive task");
        // cancel() drops the scheduled task and ends the timer thread once any running task has
        // finished.
        keepAlive.cancel();
        keepAlive = null;
    }

    private File getFailureDir() {
        if (failureDir == null) {
            // The directory is a subfolder of the engine's permanent failure directory, named
            // after the source with invalid filename characters replaced by "_". Only this last
            // level is created; later calls reuse the cached path.
            File permanentFailureDir = getEngine().getPermanentFailureDirectory();
            String sourceName = getConfiguration().getName();
            sourceName = NativeUtils.replaceInvalidFilenameChars(2, sourceName, "_", true);

            failureDir = new File(permanentFailureDir, sourceName);
            if (!failureDir.exists()) {
                failureDir.mkdir();
            }
        }
        return failureDir;
    }

    /**
     * Saves the email as an .eml file in the permanent failure directory. Used
     * when POP3 e-mails are deleted (moving to folders is not supported). This
     * does nothing to the e-mail itself, so the caller should delete it.
     *
     * @param email
     * @return TRUE if the saved email succeeded
     */
    private boolean saveEmailToPermanentFailureDir(EmailItem email) {
        final Message message = (Message) email.message;
        // Save email to file
        String emlFilename = UuidUtil.generateUuid() + ".eml";
        // The name is a fresh UUID plus ".eml", so failed emails never overwrite each other.
        File emlFile = FileUtils.uniqueFilename(new File(getFailureDir(), emlFilename));
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Saving failed email as .eml to file %s", emlFile.getAbsolutePath()));
        }

        try {
            OutputStream os = new BufferedOutputStream(new AtomicFileOutputStream(emlFile));
            try {
                // The raw message is streamed through a buffered atomic stream. If close throws
                // after a successful write, the exception replaces the pending true and the method
                // returns false.
                message.writeTo(os);
                LOG.info(String.format("Saved failed email %s as .eml to file %s", email.id, emlFile.getAbsolutePath()));
                return true;
            } finally {
                os.close();
            }
        } catch (Exception ex) {
            LOG.warn(String.format("Error saving failed email as .eml to file %s", emlFile.getAbsolutePath()), ex);
            return false;
        }
    }
}
