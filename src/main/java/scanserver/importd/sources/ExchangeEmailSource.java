/*
 * Reads emails from an Exchange mailbox over EWS for the processing shared through EmailSource.
 * start() builds the ExchangeService from the configuration and resolves the watch folder, plus
 * the success and failure folders when their action is MoveToDirectory. It also refuses
 * overlapping folders and a non-positive error history. These fields then serve later calls until
 * stop() closes the service. pollForEmails pages item ids out of the watch folder, and
 * extractImportInfos downloads one email's MIME content and hands it to JavamailSource. Delete and
 * move act on the Item kept in each EmailItem.
 */
package scanserver.importd.sources;

import com.miriria.importd.sources.DocumentSourceConfiguration;
import com.miriria.importd.sources.DocumentSourceException;
import com.miriria.importd.sources.ImportEngine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema;
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.apache.log4j.Logger;

import scanclient.model.EmailImportOptions;

import daltetec.scanning.FileImportInfo;

/**
 * Email document source backed by Exchange Web Services. The watch, success and failure folders
 * are looked up by name once in start(); each poll pages through the watch folder, and each email
 * is fetched as MIME content and extracted like a JavaMail message.
 */
public class ExchangeEmailSource extends EmailSource {

    private static final Logger LOG = Logger.getLogger(ExchangeEmailSource.class);

    /** Items asked for per FindItem request while paging through the watch folder. */
    private static final int PAGE_SIZE = 50;

    private ExchangeService service = null;
    /**
     * watchFolder is set by any successful start; successFolder and failureFolder stay null unless
     * their action is MoveToDirectory.
     */
    private Folder watchFolder = null;
    private Folder successFolder = null;
    private Folder failureFolder = null;

    public ExchangeEmailSource(ImportEngine engine) {
        super(engine);
    }

    @Override
    public void start() throws DocumentSourceException {
        LOG.info("Starting ExchangeEmailSource...");

        final EmailSourceConfiguration config = getConfiguration();
        if (config == null) {
            // A missing configuration fails before any connection is attempted.
            throw new NullPointerException("Null configuration");
        }
        LOG.info("Source configuration name = " + config.getName());
        LOG.info(String.format("Creating exchange service: url=%s, username=%s", config.getUrl(), config.getUsername()));

        try {
            // A URL that is not a valid URI, or any failure building the service, is wrapped in
            // DocumentSourceException.
            service = getExchangeService(new URI(config.getUrl()), config.getUsername(), config.getPassword());
        } catch (Exception ex) {
            throw new DocumentSourceException("Failed to start ExchangeEmailSource", ex);
        }

        final String watchFolderName = config.getWatchFolderName();
        if (watchFolderName == null || watchFolderName.isEmpty()) {
            // This and the two checks like it below throw an unchecked RuntimeException, not a
            // DocumentSourceException.
            throw new RuntimeException("Null/empty watch folder name");
        }
        LOG.info("Watch folder name = " + watchFolderName);
        // This is the first EWS request, so bad credentials or an unreachable server show up here
        // as a failed folder lookup.
        watchFolder = findFolder(watchFolderName, "watch");

        LOG.info("Max retries on error: " + config.getMaxRetries());

        LOG.info(String.format("Success action = %s", config.getSuccessAction()));
        if (config.getSuccessAction() == DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory) {
            final String successFolderName = config.getSuccessMoveToFolder();
            if (successFolderName == null || successFolderName.isEmpty()) {
                throw new RuntimeException("Null/empty success folder name");
            }
            LOG.info(String.format("Success move to folder name = %s", successFolderName));
            successFolder = findFolder(successFolderName, "success move to");
        }

        LOG.info(String.format("Failure action = %s", config.getFailureAction()));
        if (config.getFailureAction() == DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory) {
            final String failureFolderName = config.getFailureMoveToFolder();
            if (failureFolderName == null || failureFolderName.isEmpty()) {
                throw new RuntimeException("Null/empty failure folder name");
            }
            LOG.info(String.format("Failure move to folder name = %s", failureFolderName));
            failureFolder = findFolder(failureFolderName, "failure move to");
        }

        // A watch folder equal to a move target would hand moved emails back to the next poll, so
        // each such pair is refused.
        if (EmailSource.foldersAreEqual(watchFolder, successFolder)) {
            throw new DocumentSourceException("Watch folder and success folder are identical");
        }
        if (EmailSource.foldersAreEqual(watchFolder, failureFolder)) {
            throw new DocumentSourceException("Watch folder and failure folder are identical");
        }
        if (successFolder != null && failureFolder != null && EmailSource.foldersAreEqual(successFolder, failureFolder)) {
            throw new DocumentSourceException("Success folder and failure folder are identical");
        }

        final int errorHistoryDays = config.getErrorHistoryDays();
        // Zero or negative days are refused; here the value is only checked and logged.
        if (errorHistoryDays <= 0) {
            throw new DocumentSourceException("Invalid value for ErrorHistoryDays: " + errorHistoryDays);
        }
        LOG.info(String.format("Keep error history = %d days", errorHistoryDays));
        LOG.info(String.format("Discard inline images = %s", config.isDiscardInlineImages()));

        LOG.info("ExchangeEmailSource started: " + config.getUniqueResourceId());
    }

    private Folder findFolder(String folderName, String what) throws DocumentSourceException {
        try {
            Folder folder = getFolderByName(service, folderName);
            if (folder == null) {
                // A null result, where some part of the path was not found, becomes an exception
                // so both cases share one message, e.g. "Failed to find watch folder
                // Inbox\Orders".
                throw new Exception("No results");
            }
            return folder;
        } catch (Exception ex) {
            throw new DocumentSourceException(String.format("Failed to find %s folder %s", what, folderName), ex);
        }
    }

    @Override
    public void stop() {
        LOG.info("Stopping ExchangeEmailSource...");
        if (service != null) {
            // Closes the service only if start got far enough to build it.
            service.close();
        }
        LOG.info("ExchangeEmailSource stopped");
    }

    @Override
    protected List<EmailItem> pollForEmails(int maxMessageCount) throws DocumentSourceException {
        try {
            LOG.trace("Polling for emails...");
            List<EmailItem> messages = new ArrayList<>();

            // A maxMessageCount of zero or less means no limit.
            ItemView view = new ItemView(PAGE_SIZE);
            // Each item is fetched with only its id, subject and Internet message id, keeping
            // pages small; the full content is fetched later in extractImportInfos.
            view.setPropertySet(new PropertySet(BasePropertySet.IdOnly, ItemSchema.Subject,
                    EmailMessageSchema.InternetMessageId));
            FindItemsResults<Item> page;
            do {
                // Each request starts at the view's current offset, initially 0, and returns at
                // most PAGE_SIZE items.
                page = service.findItems(watchFolder.getId(), view);
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Found %d items in watch folder from offset %d",
                            page.getItems().size(), view.getOffset()));
                }
                for (Item item : page.getItems()) {
                    // Only emails are imported; other items (meeting requests, posts...) stay.
                    if (!(item instanceof EmailMessage)) {
                        continue;
                    }
                    String internetMessageId = ((EmailMessage) item).getInternetMessageId();
                    // Falls back to the EWS unique item id when the email has no Internet message
                    // id.
                    String emailId = internetMessageId != null ? internetMessageId : item.getId().getUniqueId();
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("email subject=%s, message-Id=%s", item.getSubject(), emailId));
                    }
                    messages.add(new EmailItem(item, emailId));
                    // With a limit of 3, the third email ends this loop, and the while condition
                    // then stops the paging; items that are not emails don't count toward the
                    // limit.
                    if (maxMessageCount > 0 && messages.size() >= maxMessageCount) {
                        break;
                    }
                }
                // Moves to the offset the server reports for the next page, e.g. 0, then 50, then
                // 100; a null offset leaves the view unchanged.
                if (page.getNextPageOffset() != null) {
                    view.setOffset(page.getNextPageOffset());
                }
            } while (page.isMoreAvailable() && (maxMessageCount <= 0 || messages.size() < maxMessageCount));

            // Filtering comes after the limit, so a poll can return fewer than maxMessageCount
            // emails even when more are waiting.
            removeIgnoredEmails(messages);
            return messages;
        } catch (Exception ex) {
            // Any failure, including one partway through paging, discards the partial list.
            throw new DocumentSourceException("Error while getting emails", ex);
        }
    }

    @Override
    protected List<FileImportInfo> extractImportInfos(EmailItem email, EmailImportOptions options,
            boolean splitDoc, boolean splitFolder, File tmpDir) throws Exception {
        // The whole email comes as its MIME content and is then extracted as a JavaMail message, so
        // the files (.eml, text, HTML, attachments, embedded emails) are the ones JavamailSource makes.
        EmailMessage message = EmailMessage.bind(service, ((Item) email.message).getId(),
                new PropertySet(BasePropertySet.IdOnly, ItemSchema.MimeContent));
        // The session only serves to parse the bytes into a message, so it needs no properties.
        MimeMessage mimeMessage = new MimeMessage(Session.getInstance(new Properties()),
                new ByteArrayInputStream(message.getMimeContent().getContent()));
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Extracting items from email %s, subject=%s, dir=%s",
                    email.id, mimeMessage.getSubject(), tmpDir.getAbsolutePath()));
        }
        return JavamailSource.extractImportInfos(mimeMessage, getConfiguration(), options,
                splitDoc, splitFolder, tmpDir, 1, false);
    }

    @Override
    protected boolean deleteEmail(EmailItem email, boolean permanentFailure) {
        try {
            LOG.info("Deleting email " + email.id);
            // As the purge does: the email goes to Deleted Items, where it can still be recovered.
            ((Item) email.message).delete(DeleteMode.MoveToDeletedItems);
            LOG.info("Deleted email " + email.id);
            return true;
        } catch (Exception ex) {
            // Failures are logged and returned as false rather than thrown.
            LOG.warn(String.format("Failed to delete email %s: %s", email.id, ex));
            return false;
        }
    }

    @Override
    protected boolean moveEmailToSuccessFolder(EmailItem email) {
        return moveEmail(email, successFolder);
    }

    @Override
    protected boolean moveEmailToFailureFolder(EmailItem email) {
        return moveEmail(email, failureFolder);
    }

    private boolean moveEmail(EmailItem email, Folder moveToFolder) {
        try {
            LOG.info(String.format("Moving email %s to %s", email.id, moveToFolder.getDisplayName()));
            ((Item) email.message).move(moveToFolder.getId());
            LOG.info(String.format("Moved email %s to %s", email.id, moveToFolder.getDisplayName()));
            return true;
        } catch (Exception ex) {
            LOG.warn(String.format("Failed to move email %s: %s", email.id, ex));
            return false;
        }
    }

    /**
     * Each call is a request of its own, so the service holds no connection that could drop.
     */
    @Override
    protected boolean isConnectionOpen() {
        // True from the moment start builds the service, even when start then fails on a folder;
        // stop does not reset it.
        return service != null;
    }

    //--------------------------------------------------------------------------
    // Statics
    //--------------------------------------------------------------------------

    /**
     * A service for the EWS url, authenticating as the user (a DOMAIN\\user name carries its
     * domain). Nothing is sent until the first call.
     */
    public static ExchangeService getExchangeService(URI url, String username, String password) {
        // Exchange2010_SP2 sets the EWS schema version used in every request.
        ExchangeService service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
        // A backslash splits "CORP\jsmith" into domain CORP and user jsmith; a name without one,
        // such as "user@domain", is used whole as the user.
        int slash = username.indexOf('\\');
        service.setCredentials(slash < 0 ? new WebCredentials(username, password)
                : new WebCredentials(username.substring(slash + 1), password, username.substring(0, slash)));
        service.setUrl(url);
        return service;
    }

    /**
     * The folder of that display name, looked up from the top of the mailbox; "Inbox\\Orders"
     * names Orders under Inbox. Null if any part of the path is not found.
     */
    public static Folder getFolderByName(ExchangeService service, String folderName) throws Exception {
        // The search starts at the top of the mailbox's visible folders and goes down one path
        // part at a time.
        FolderId parent = new FolderId(WellKnownFolderName.MsgFolderRoot);
        Folder found = null;
        // split takes a regex, so "\\\\" matches one backslash and "Inbox\Orders" gives ["Inbox",
        // "Orders"]; a leading backslash yields an empty first part that is searched as an empty
        // name.
        for (String part : folderName.split("\\\\")) {
            FindFoldersResults results = service.findFolders(parent,
                    new SearchFilter.IsEqualTo(FolderSchema.DisplayName, part), new FolderView(1));
            if (results.getFolders().isEmpty()) {
                return null;
            }
            found = results.getFolders().get(0);
            parent = found.getId();
        }
        // found stays null only for a name made of backslashes alone, which splits into no parts.
        if (found != null && LOG.isDebugEnabled()) {
            LOG.debug(String.format("Got Folder name=%s, id=%s", found.getDisplayName(), found.getId()));
        }
        return found;
    }

    /**
     * The EWS url of the mailbox, found through the Autodiscover service of its domain. Only https
     * redirections are followed.
     */
    public static String autodiscoverUrl(String email, String password) throws Exception {
        ExchangeService service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
        try {
            service.setCredentials(new WebCredentials(email, password));
            service.autodiscoverUrl(email, redirectionUrl -> redirectionUrl.toLowerCase().startsWith("https://"));
            return service.getUrl().toString();
        } finally {
            // The service is used only to find the URL, so it is closed on success and on failure
            // alike.
            service.close();
        }
    }
}
