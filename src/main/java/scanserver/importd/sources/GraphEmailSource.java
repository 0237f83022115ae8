/*
 * Pulls email from one Microsoft Graph mailbox folder for the import engine. It saves each message
 * as files on disk with import metadata, then deletes or moves the processed message. start()
 * resolves the configured folder paths to Graph folder ids once, through the inner MSGraphApp
 * client, and must run before polling, extraction or post-processing, since those use the client
 * and ids it sets. pollForEmails lists messages in the watch folder; extractImportInfos fetches
 * one message and walks it recursively, saving EML, body and attachment files and descending into
 * attached emails while a stack of ids tracks the nesting. The static testSettings checks
 * credentials and folder names without starting a source.
 */
package scanserver.importd.sources;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.miriria.importd.sources.DocumentSourceConfiguration;
import com.miriria.importd.sources.DocumentSourceException;
import com.miriria.importd.sources.ImportEngine;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.http.CoreHttpProvider;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.ItemAttachment;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.MessageMoveParameterSet;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.models.User;
import com.microsoft.graph.requests.AttachmentCollectionPage;
import com.microsoft.graph.requests.AttachmentCollectionRequestBuilder;
import com.microsoft.graph.requests.FileAttachmentStreamRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.MailFolderCollectionPage;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.MessageCollectionPage;
import com.microsoft.graph.requests.MessageCollectionRequestBuilder;
import com.microsoft.graph.requests.MessageStreamRequestBuilder;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserCollectionRequestBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import javax.mail.BodyPart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import scanclient.model.EmailImportOptions;
import scanclient.util.FileType;
import scanclient.util.FileUtils;
import scanclient.util.HtmlUtils;

import daltetec.scanning.FileImportInfo;

public class GraphEmailSource extends EmailSource {

	private static final Logger LOG = Logger.getLogger(GraphEmailSource.class);
	
	/**
	 * Client for the configured mailbox, created in start(); it stays null until then, so every
	 * other instance method needs start() to have run first.
	 */
	private MSGraphApp graphApp;
	/**
	 * Graph folder ids, not display names, filled in by start(). The success and failure ids stay
	 * null unless the matching post-process action is MoveToDirectory.
	 */
	private String watchFolder = null;		
	private String successFolder = null;		
	private String failureFolder = null;

	private final boolean testFailDelete = false;
	private final boolean testFailMove = false;

	public GraphEmailSource(ImportEngine engine) {
		super(engine);
	}

	@Override
	public void start() throws DocumentSourceException {
		LOG.info("Starting GraphEmailSource...");

		EmailSourceConfiguration config = (EmailSourceConfiguration) getConfiguration();
		if (config == null) {
			throw new NullPointerException("Null configuration");
		}
		LOG.info("Source configuration name = " + config.getName());
		LOG.info(String.format("Creating exchange service: url=%s, username=%s", config.getUrl(), config.getUsername()));
		try {		
			// Building the client also looks up the user whose mail address equals the configured
			// username, so an unknown address fails start() here rather than at the first poll.
			this.graphApp = new MSGraphApp(config.getGraphAppId(), config.getGraphDirectoryId(), config.getPassword(), config.getUsername());
		} catch (Exception ex) {
			throw new DocumentSourceException("Failed to create MSGraphApp", ex);
		}
		String watchFolderName = config.getWatchFolderName();
		if (watchFolderName == null || watchFolderName.isEmpty()) {
			throw new RuntimeException("Null/empty watch folder name");
		}
		LOG.info("Watch folder name = " + watchFolderName);
		try {		
			// The name may be a path with backslash separators; getFolderId resolves it one level
			// at a time and returns null if any level is missing.
			this.watchFolder = this.graphApp.getFolderId(watchFolderName);
			if (this.watchFolder == null) {
				throw new Exception("Failed to find watch folder \"" + watchFolderName + "\"");
			}
		} catch (Exception ex) {
			throw new DocumentSourceException("Failed to find watch folder \"" + watchFolderName + "\"", ex);
		}
		LOG.info("Max retries on error: " + config.getMaxRetries());
				
		LOG.info(String.format("Success action = %s", config.getSuccessAction()));
		if (config.getSuccessAction() == DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory) {
			String successFolderName = config.getSuccessMoveToFolder();
			if (successFolderName == null || successFolderName.isEmpty()) {
				throw new RuntimeException("Null/empty success folder name");
			}
			LOG.info(String.format("Success move to folder name = %s", successFolderName));
			try {		
				this.successFolder = this.graphApp.getFolderId(successFolderName);
				if (this.successFolder == null) {
					throw new Exception("Failed to find success move to folder \"" + successFolderName + "\"");
				}
			} catch (Exception ex) {
				throw new DocumentSourceException("Failed to find success move to folder \"" + successFolderName + "\"", ex);
			}			
		}

		LOG.info(String.format("Failure action = %s", config.getFailureAction()));
		if (config.getFailureAction() == DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory) {
			String failureFolderName = config.getFailureMoveToFolder();
			if (failureFolderName == null || failureFolderName.isEmpty()) {
				throw new RuntimeException("Null/empty failure folder name");
			}
			LOG.info(String.format("Failure move to folder name = %s", failureFolderName));
			try {		
				this.failureFolder = this.graphApp.getFolderId(failureFolderName);
				if (this.failureFolder == null) {
					throw new Exception("Failed to find failure move to folder \"" + failureFolderName + "\"");
				}
			} catch (Exception ex) {
				throw new DocumentSourceException("Failed to find failure move to folder \"" + failureFolderName + "\"", ex);
			}			
		}
		
		// The checks compare resolved ids. equals(null) is false, so an unset success or failure
		// folder never trips the first two checks, and the third needs its own null guard.
		if (this.watchFolder.equals(this.successFolder)) {
			throw new DocumentSourceException(
					"Watch folder and success folder are identical");
		}
		if (this.watchFolder.equals(this.failureFolder)) {
			throw new DocumentSourceException(
					"Watch folder and failure folder are identical");
		}
		if (this.successFolder != null && this.successFolder.equals(this.failureFolder)) {
			throw new DocumentSourceException(
					"Success folder and failure folder are identical");
		}		
		// Only validated and logged here; a zero or negative value stops the source from starting.
		int errorHistoryDays = config.getErrorHistoryDays();
		if (errorHistoryDays <= 0) {
			throw new DocumentSourceException(
					"Invalid value for ErrorHistoryDays: " + errorHistoryDays);
		}
		LOG.info(String.format("Keep error history = %d days", errorHistoryDays));	
		LOG.info(String.format("Discard inline images = %s", config.isDiscardInlineImages()));

		LOG.info("GraphEmailSource started: " + config.getUniqueResourceId());		
	}

	@Override
	public void stop() {
		LOG.info("GraphEmailSource stopped");
	}

	@Override
	protected List<EmailItem> pollForEmails(int maxMessageCount) throws DocumentSourceException {
		try {	
			if (LOG.isTraceEnabled()) {
				LOG.trace("Polling for emails...");
			}
			List<EmailItem> messages = new ArrayList<>();
			List<Message> graphMessages = this.graphApp.getMessageList(this.watchFolder, maxMessageCount);
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Found %d items in watch folder", graphMessages.size()));
			}
			for (Message graphMmsg : graphMessages) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("email subject=%s, from=%s, GraphID=%s, InternetMessageId=%s", 
						graphMmsg.subject, graphMmsg.from.emailAddress.address, graphMmsg.id, graphMmsg.internetMessageId));
				}
				messages.add(new EmailItem(graphMmsg, graphMmsg.internetMessageId, graphMmsg.id));
			}
			removeIgnoredEmails(messages);
			
			return messages;
		} catch (Exception ex) {
			throw new DocumentSourceException("Error while getting emails", ex);			
		}
	}
	
	@Override
	protected List<FileImportInfo> extractImportInfos(EmailItem email, EmailImportOptions options, 
				boolean splitDoc, boolean splitFolder, File dir) throws Exception {
		// The message is fetched again by Graph id. The stack starts with that id alone, and depth
		// 1 is what tells the helpers to read from the mailbox rather than from an enclosing
		// email.
		String msgId = email.graphId;
		Message message = this.graphApp.getMessage(msgId);
		Stack<String> msgIds = new Stack<String>();
		msgIds.push(msgId);
		return extractImportInfosAux(msgIds, "", message, options, splitDoc, splitFolder, dir);
	}
	
	/**
	 * Recursive worker. msgIds holds the top message's Graph id, then the attachment id of each
	 * nested email, innermost on top. parentMIME is the MIME text of the enclosing email and is
	 * used only from depth 3 on. Files are written into dir under unique names, and each
	 * FileImportInfo shares this email's messageProps.
	 */
	protected List<FileImportInfo> extractImportInfosAux(Stack<String> msgIds, String parentMIME, 
			Message message, EmailImportOptions options, boolean splitDoc, boolean splitFolder, File dir) throws Exception {
		String msgId = msgIds.peek();	
		int stackDepth = msgIds.size();
		List<FileImportInfo> extracted = new ArrayList<>();
		boolean discardInline = ((EmailSourceConfiguration) getConfiguration()).isDiscardInlineImages();
		String msgSubject = message.subject;
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Extracting items from email %s, subject=%s, dir=%s, discardInline=%s", 
										msgId, msgSubject, dir.getAbsolutePath(), discardInline));
		}
		// The cleaned subject is the base name for the .eml, .txt and .html files of this email;
		// uniqueFilename keeps same-subject emails from overwriting each other.
		msgSubject = fixFilename(msgSubject);		
		
		Map<String, String> messageProps = extractEmailProperties(message);
		ItemBody msgBody = message.body;
		BodyType bodyType = msgBody.contentType;
		// Stays empty unless an EML is produced. It becomes parentMIME for nested emails. Options
		// are the same at every level, so when a nested email needs its MIME, its parent has
		// computed it too.
		String msgMIME = "";		
        if ((options.isImportOriginalEmail() || options.isImportImageVersion())) {
			String name = msgSubject + ".eml";
			File emlFile = FileUtils.uniqueFilename(new File(dir, name));
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Saving email as EML to file %s", emlFile.getAbsolutePath()));
			}
			// One EML file is written and then referenced by both the original-email entry and the
			// image-version entry.
			msgMIME = this.graphApp.getMIMEContent(msgIds, parentMIME, message.internetMessageId);
			FileUtils.writeToFile(emlFile, msgMIME);			
			if (options.isImportOriginalEmail()) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Job requires original version of email. Importing EML version of email as edoc.");
				}
				FileImportInfo fii = new FileImportInfo(emlFile, 
                                                        splitDoc, splitFolder, messageProps, true, name, FileType.EML, true);
                                // Only the first FileImportInfo built at this level gets the
                                // caller's split flags. Both flags are cleared right after, so
                                // every later file from this email is built with false for them.
                                if (splitDoc) {
                                    splitDoc = false;
                                }
                                if (splitFolder) {
                                    splitFolder = false;
                                }
				extracted.add(fii);
			}
			if (options.isImportImageVersion()) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Job requires image version of email. Importing EML version of email as images");
				}
				FileImportInfo fii = new FileImportInfo(emlFile, 
                                                        splitDoc, splitFolder, messageProps, true, name, FileType.EML, false);
                                if (splitDoc) {
                                    splitDoc = false;
                                }
                                if (splitFolder) {
                                    splitFolder = false;
                                }
				extracted.add(fii);
			}
		}
		// Only the body format Graph returned is saved: a TEXT body gives a .txt file, an HTML
		// body gives an .html file, and asking for the other format writes nothing.
		if (options.isImportTextVersion() && bodyType == BodyType.TEXT) {
			String messageText = msgBody.content;
			if (options.isImportIncludeHeader())
			{
				// With the header option set, sender, date, subject and To/Cc lists from
				// createMailInfo are added into the body text before it is saved.
				Map <String, Object> mailInfo = createMailInfo(message);
				messageText = HtmlUtils.addMailHeaderToBody(HtmlUtils.BodyTypes.TEXT , msgBody.content, mailInfo);
			}
			String name = msgSubject + ".txt";
			File bodyTxtFile = FileUtils.uniqueFilename(new File(dir, name));			
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Saving text body to file %s", bodyTxtFile.getAbsolutePath()));
			}
			FileUtils.writeToFile(bodyTxtFile, messageText, "UTF-8");
			// The type is detected from the written file rather than assumed from the extension.
			FileType ft = FileType.detect(bodyTxtFile);
			FileImportInfo fii = new FileImportInfo(bodyTxtFile, 
                                                        splitDoc, splitFolder, messageProps, true, name, ft, false);
                        if (splitDoc) {
                            splitDoc = false;
                        }
                        if (splitFolder) {
                            splitFolder = false;
                        }
			extracted.add(fii);
		}
		if (options.isImportHtmlVersion() && bodyType == BodyType.HTML) {
			String messageText = msgBody.content;
			if (options.isImportIncludeHeader())
			{
				Map <String, Object> mailInfo = createMailInfo(message);
				messageText = HtmlUtils.addMailHeaderToBody(HtmlUtils.BodyTypes.HTML , msgBody.content, mailInfo);	
			}
			String name = msgSubject + ".html";
			File bodyHtmlFile = FileUtils.uniqueFilename(new File(dir, name));			
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Saving html body to file %s", bodyHtmlFile.getAbsolutePath()));
			}
			FileUtils.writeToFile(bodyHtmlFile, messageText, "UTF-8");
			FileType ft = FileType.detect(bodyHtmlFile);
			FileImportInfo fii = new FileImportInfo(bodyHtmlFile, 
                                                        splitDoc, splitFolder, messageProps, true, name, ft, false);
                        if (splitDoc) {
                            splitDoc = false;
                        }
                        if (splitFolder) {
                            splitFolder = false;
                        }
			extracted.add(fii);
		}
		// Logged only; no file is produced for RTF.
		if (options.isImportRtfVersion()) {
			LOG.warn("Job requires RTF version of email, but it is not supported by MS Graph");		
		}
		if (options.isImportAttachments()) {
			// Top-level attachments are listed with their own paged request. A nested email's
			// attachments come from the page held on the expanded item, and a null page gives an
			// empty list.
			List<Attachment> atts = stackDepth == 1
										? this.graphApp.getAttachmentList(msgId) 
										: this.graphApp.getAttachmentList(message.attachments); 
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Email has %d attachments", atts.size()));
			}
			for (Attachment att : atts) { 
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("Attachment: class=%s, name=%s, contentType=%s, inline=%s, size=%d", 
					                            att.getClass().getName(), att.name, att.contentType, att.isInline, att.size));
				}
				// Inline attachments are dropped only when the configuration asks for it;
				// otherwise they are saved like any other file.
				if (att.isInline && discardInline) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Attachment is inline, ignoring it.");
					}
					continue;
				}				
				if (att instanceof FileAttachment) {
					FileAttachment fileAtt = (FileAttachment)att;
					String attName = fixFilename(att.name);
					File attFile = FileUtils.uniqueFilename(new File(dir, attName));					
					if (LOG.isDebugEnabled()) {
						LOG.debug(String.format("Saving attachment to file %s", attFile.getAbsolutePath()));
					}
					FileUtils.writeToFile(attFile, fileAtt.contentBytes);
					FileType ft = FileType.detect(attFile);
					FileImportInfo fii = new FileImportInfo(attFile, 
														splitDoc || options.isCreateDocuments(), splitFolder, messageProps, true, attName, ft, false);
                                        if (splitDoc) {
                                            splitDoc = false;
                                        }
                                        if (splitFolder) {
                                            splitFolder = false;
                                        }
					extracted.add(fii);								
				} 
				else if (att instanceof ItemAttachment && att.contentType.equals("message/rfc822")) {
					String attachmentId = att.id;
					// At depth 1 the attachment is read again with the item expanded, so that
					// itemAtt.item holds the attached message. Deeper attachments came from an
					// already expanded item and are used as they are.
					ItemAttachment itemAtt = (ItemAttachment) 
												(stackDepth == 1
													? this.graphApp.getAttachment(msgId, attachmentId)
													: att); 
					if (itemAtt.item instanceof Message) {
						if (LOG.isDebugEnabled()) {
							LOG.debug(String.format("Attachment is embedded email %s", attachmentId));
						}
						// Pushing before the call and popping after keeps the stack matching the
						// nesting for later siblings. The nested email uses its own split flags
						// from the options, and this email's MIME serves as its parent.
						msgIds.push(attachmentId);
						List<FileImportInfo> fiis = extractImportInfosAux(msgIds, msgMIME, (Message)itemAtt.item, options, 
								options.isCreateDocumentForEmbeddedEmail(), 
								options.isCreateFoldersForEmbeddedEmails(), dir);
						msgIds.pop();
						extracted.addAll(fiis);
					}
				}
			}
		}
		return extracted;
	}

	/**
	 * Builds the header values used by addMailHeaderToBody. Recipients are [name, address] pairs
	 * for To and Cc only; the sender and date are left out when absent, and the sent time becomes
	 * a java.util.Date.
	 */
	private static Map<String, Object> createMailInfo(Message message)
	{
		Map <String, Object> mailInfo = new HashMap <> ();
		if (message.sender != null && message.sender.emailAddress != null)
		{
			mailInfo.put("EmailSenderName", message.sender.emailAddress.name);
			mailInfo.put("EmailSenderAddress", message.sender.emailAddress.address);
		}
		if (message.sentDateTime != null)
			mailInfo.put("EmailSentDate", Date.from(message.sentDateTime.toInstant()));
		mailInfo.put("EmailSubject", message.subject);

		List<String[]> recipientToList = new ArrayList <> ();
		List<String[]> recipientCcList = new ArrayList <> ();
		if (message.toRecipients != null)
		{
			for (Recipient rcpt : message.toRecipients)
			{
				String[] array = new String[2];
				array[0] = rcpt.emailAddress.name;
				array[1] = rcpt.emailAddress.address;
				recipientToList.add(array);
			}
		}
		if (message.ccRecipients != null)
		{
			for (Recipient rcpt : message.ccRecipients)
			{
				String[] array = new String[2];
				array[0] = rcpt.emailAddress.name;
				array[1] = rcpt.emailAddress.address;
				recipientCcList.add(array);
			}
		}
		mailInfo.put("EmailrecipientTo", recipientToList);
		mailInfo.put("EmailrecipientCc", recipientCcList);

		return mailInfo;
	}

	/**
	 * Flattens one message into string properties for import. Recipients share one counter across
	 * TO, CC and BCC: two To and one Cc give recipient.1 and recipient.2 as TO and recipient.3 as
	 * CC. An exception part way through is logged, and the properties gathered so far are still
	 * returned.
	 */
	public static Map<String, String> extractEmailProperties(Message message) { 
		
		Map<String, String> props = new HashMap<String, String>();		
		try {
			_put(props, "import", Boolean.toString(true));

			int i = 1;
			if (message.toRecipients != null) {
				for (Recipient rcpt : message.toRecipients) {
					extractRecipientProperties(props, rcpt, "TO", String.format("recipient.%d", i++));
				}
			}
			if (message.ccRecipients != null) {
				for (Recipient rcpt : message.ccRecipients) {
					extractRecipientProperties(props, rcpt, "CC", String.format("recipient.%d", i++));
				}
			}
			if (message.bccRecipients != null) {
				for (Recipient rcpt : message.bccRecipients) {
					extractRecipientProperties(props, rcpt, "BCC", String.format("recipient.%d", i++));
				}
			}
			_put(props, "replyTo", recipientListToString(";", message.replyTo));
			if (message.sender != null && message.sender.emailAddress != null) {
				_put(props, "senderSmtpAddress", message.sender.emailAddress.address);		
				_put(props, "senderName", message.sender.emailAddress.name);
			}
			_put(props, "subject", message.subject);
			if (message.createdDateTime != null) {
				_put(props, "creationTime", message.createdDateTime.toString());
			}
			// The offset is stored on its own, for example Z for UTC or +02:00, alongside the full
			// timestamp above.
			if (message.createdDateTime != null) {
				_put(props, "creationTimeOffset", message.createdDateTime.getOffset().toString());
			}
			if (message.importance != null) {
				// The enum name is lowercased, so HIGH is stored as high.
				_put(props, "importance", message.importance.name().toLowerCase());
			}
			_put(props, "graphMessageId", message.id);	
			_put(props, "internetMessageId", message.internetMessageId);	
			
			if (message.lastModifiedDateTime != null) {
				_put(props, "lastModificationTime", message.lastModifiedDateTime.toString());
			}
			if (message.receivedDateTime != null) {
				_put(props, "messageDeliveryTime", message.receivedDateTime.toString());
			}
			
			_put(props, "hasAttachment", Boolean.toString(message.hasAttachments));
			
		} catch (Exception ex) {
			LOG.error("Error while getting email properties", ex);
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Extracted %d email properties", props.size()));
		}
		return props;
	}

	/**
	 * The type key is always set. The name and address keys are added only when the recipient has
	 * an email address object.
	 */
	private static void extractRecipientProperties(Map<String, String> props, Recipient rcpt, String recipientType, String prefix) {
		
		_put(props, prefix + ".type", recipientType);
		if (rcpt.emailAddress != null) {
			_put(props, prefix + ".displayName", rcpt.emailAddress.name);		
			_put(props, prefix + ".smtpAddress", rcpt.emailAddress.address);		
		}
	}  
	
    /**
     * Joins recipient addresses with the separator. A null list gives null and an empty list gives
     * an empty string; two recipients give first;second.
     */
    private static String recipientListToString(String separator, List<Recipient> lst) {
    	
    	if (lst == null) {
    		return null;
    	}
        StringBuilder sb = new StringBuilder();
        boolean firstObject=true;
        for (Recipient rcpt : lst) {
            if (!firstObject) {
                sb.append(separator);
            }
            else{
                firstObject = false;
            }
            sb.append(rcpt.emailAddress.address);                                
        }
        return sb.toString();
    }
    	
	@Override
	protected boolean deleteEmail(EmailItem email, boolean permanentFailure) {
		try {
			LOG.info("Deleting email " + email.id);
			this.graphApp.deleteMessage(email.graphId);
			LOG.info("Deleted email " + email.id);
			return true;
		} catch (Exception ex) {
			LOG.warn(String.format("Failed to delete email %s: %s", email.id, ex));
			return false;
		}	
	}

	@Override
	protected boolean moveEmailToSuccessFolder(EmailItem email) {		
		return moveEmail(email, this.successFolder);
	}

	@Override
	protected boolean moveEmailToFailureFolder(EmailItem email) {		
		return moveEmail(email, this.failureFolder);
	}

	@Override
	protected boolean isConnectionOpen() {
		// Always true; there is no held connection, because each Graph call is a separate request
		// made through the client.
		return true;
	}
	
	/**
	 * Exceptions from the move are logged and reported as false, the same way deleteEmail handles
	 * them.
	 */
	private boolean moveEmail(EmailItem email, String moveToFolder) {		
		try {
			LOG.info(String.format("Moving email %s to folder %s", email.id, moveToFolder));
			this.graphApp.moveMessage(email.graphId, moveToFolder);
			LOG.info(String.format("Moved email %s to folder %s", email.id, moveToFolder));
			return true;
		} catch (Exception ex) {
			LOG.warn(String.format("Failed to move email %s: %s", email.id, ex));
			return false;
		}	
	}
	
	/**
	 * Builds a throwaway client, which checks the credentials and the mailbox address. It then
	 * resolves each folder name that is given; null or empty names are skipped, and the first
	 * folder that can't be found throws.
	 */
	public static void testSettings(String appId, String dirId, String appSecret, String email, 
									String _watchFolder, String _successFolder, String _failureFolder) throws Exception {
		MSGraphApp app = new MSGraphApp(appId, dirId, appSecret, email);
		if (_watchFolder != null && !_watchFolder.isEmpty()) {
			if (app.getFolderId(_watchFolder) == null) {
				throw new Exception("Unknown watch folder");
			}
		}
		if (_successFolder != null && !_successFolder.isEmpty()) {
			if (app.getFolderId(_successFolder) == null) {
				throw new Exception("Unknown success folder");
			}
		}
		if (_failureFolder != null && !_failureFolder.isEmpty()) {
			if (app.getFolderId(_failureFolder) == null) {
				throw new Exception("Unknown failure folder");
			}
		}
	}
	
	/**
	 * Thin wrapper over GraphServiceClient. Every request goes through users(userId) for the one
	 * mailbox found at construction, and paged results are followed through nextPage links.
	 */
	private static class MSGraphApp {
		
		private final GraphServiceClient graphClient;
		private final String userId;

		public MSGraphApp(String appId, String directoryId, String appSecret, String email) throws Exception {
			
			// The client must exist before the user lookup, because getUserId issues its query
			// through it.
			this.graphClient = makeGraphApp(appId, directoryId, appSecret);
			this.userId = getUserId(email);
			if (this.userId == null) {
				throw new Exception("Unknown email");
			}
		}
		
		private GraphServiceClient makeGraphApp(String appId, String directoryId, String appSecret) {
			
			// App-only sign-in with a client secret for the given directory (tenant).
			ClientSecretCredentialBuilder credentialBuilder = new ClientSecretCredentialBuilder()
																	.clientId(appId)
																	.clientSecret(appSecret)
																	.tenantId(directoryId);
			// The settings importd.graph.authority.host and importd.graph.service.root point the
			// identity service and Graph, fixed hosts by default, at other ones (a stand-in).
			String authorityHost = System.getProperty("importd.graph.authority.host");
			if (authorityHost != null) {
				credentialBuilder.authorityHost(authorityHost).disableInstanceDiscovery();
			}
			ClientSecretCredential clientSecretCredential = credentialBuilder.build();
			TokenCredentialAuthProvider tokenCredentialAuthProvider =
					new TokenCredentialAuthProvider(clientSecretCredential);

			GraphServiceClient client = GraphServiceClient
						.builder()
						.authenticationProvider(tokenCredentialAuthProvider)
						.buildClient();
			String serviceRoot = System.getProperty("importd.graph.service.root");
			if (serviceRoot != null) {
				// The custom host is registered with the auth provider so that it adds tokens to
				// requests sent to the overridden service root.
				tokenCredentialAuthProvider.setCustomHosts(new String[] {URI.create(serviceRoot).getHost()});
				client.setServiceRoot(serviceRoot);
			}
			return client;
		}
		
		/**
		 * Returns the id of the first user on the first non-empty page whose mail equals the
		 * address, or null when none match. Doubling quotes keeps the OData literal intact: a'b
		 * becomes a''b.
		 */
		private String getUserId(String email) {
			
			// escape ' for OData filter string
			email = email.replace("'", "''");
        
			UserCollectionPage users = this.graphClient.users().buildRequest().filter("mail eq '" + email + "'").get();  
			while (users != null) {
				List<User> userList = users.getCurrentPage();
				for (User usr : userList) {
					return usr.id;
				}
				UserCollectionRequestBuilder nextPage = users.getNextPage();
				if (nextPage == null) {
					break;
				}
				users = nextPage.buildRequest().get();
			}
			return null;
		}
		
		/**
		 * A null parent searches top-level mail folders; otherwise it searches that folder's
		 * direct children. The first match by display name wins, and null means none matched.
		 */
		private String getFolderIdAux(String parentFolderId, String folderName) {
            
			// escape ' for OData filter string
			folderName = folderName.replace("'", "''");

			MailFolderCollectionPage folders; 
            if (parentFolderId == null) {
                folders = this.graphClient.users(this.userId).mailFolders().buildRequest().filter("displayName eq '" + folderName + "'").get();
            } else {
                folders = this.graphClient.users(this.userId).mailFolders(parentFolderId).childFolders().buildRequest().filter("displayName eq '" + folderName + "'").get();
            }
			while (folders != null) {
				for (MailFolder folder : folders.getCurrentPage()) {
                    return folder.id;
				}
				MailFolderCollectionRequestBuilder nextPage = folders.getNextPage();
				if (nextPage == null) {
					break;
				}
				folders = nextPage.buildRequest().get();
			}
			return null;
		}
		
        /**
         * The regex splits on a single backslash, so Inbox\Scans\Done takes three lookups, each
         * searching inside the folder found before. A missing level stops the walk and returns
         * null.
         */
        public String getFolderId(String folderName) {
			String[] parts = folderName.split("\\\\");
            String parent = null, found = null;
            for (String part : parts) {
				found = getFolderIdAux(parent, part);
                if (found == null) {
                    break;
                }
                parent = found;
            }
            return found;
		}

		/**
		 * Pages are appended until the cap is reached. With a cap of 25 and pages of 10, the first
		 * two pages are taken whole and 5 messages from the third, and then it returns without
		 * fetching more. A cap of zero or less reads every page.
		 */
		public List<Message> getMessageList(String folderId, int maxMessageCount) {
			
			List<Message> allMsgs = new ArrayList<>();
			int totalMsgCount = 0;
			MessageCollectionPage msgs = this.graphClient.users(this.userId).mailFolders(folderId).messages().buildRequest().get();  
			while (msgs != null) {
				List<Message> pageMessages = msgs.getCurrentPage();
				if (maxMessageCount <= 0) {		
					allMsgs.addAll(pageMessages);
				} else {
					int pageCount = pageMessages.size();
					int maxToAppendCount = maxMessageCount - totalMsgCount;
					if (pageCount <= maxToAppendCount) {
						allMsgs.addAll(pageMessages);
						totalMsgCount += pageCount;
					} else {
						allMsgs.addAll(pageMessages.subList(0, maxToAppendCount));
						totalMsgCount += maxToAppendCount;
					}
					if (totalMsgCount >= maxMessageCount) {
						return allMsgs;
					}
				}
				MessageCollectionRequestBuilder nextPage = msgs.getNextPage();
				if (nextPage == null) {
					break;
				}
				msgs = nextPage.buildRequest().get();
			}
			return allMsgs;
		}
		
		public Message getMessage(String messageId) {
			
			return this.graphClient.users(this.userId).messages(messageId).buildRequest().get();			
		}

		/**
		 * Follows nextPage links until none remain, so all attachments of a mailbox message are
		 * returned.
		 */
		public List<Attachment> getAttachmentList(String msgId) {
			
			List<Attachment> allAttachments = new ArrayList<>();
			AttachmentCollectionPage atts = this.graphClient.users(this.userId).messages(msgId).attachments().buildRequest().get();  
			while (atts != null) {
				allAttachments.addAll(atts.getCurrentPage());
				AttachmentCollectionRequestBuilder nextPage = atts.getNextPage();
				if (nextPage == null) {
					break;
				}
				atts = nextPage.buildRequest().get();
			}
			return allAttachments;
		}		

		/**
		 * Same paging as above, starting from a page already held on an expanded item; a null page
		 * gives an empty list.
		 */
		public List<Attachment> getAttachmentList(AttachmentCollectionPage atts) {
			
			List<Attachment> allAttachments = new ArrayList<>();
			while (atts != null) {
				allAttachments.addAll(atts.getCurrentPage());
				AttachmentCollectionRequestBuilder nextPage = atts.getNextPage();
				if (nextPage == null) {
					break;
				}
				atts = nextPage.buildRequest().get();
			}
			return allAttachments;
		}

		/**
		 * Posts the move action with the destination folder id; any error comes back as an
		 * exception to moveEmail.
		 */
		public void moveMessage(String messageId, String destFolderId) {
			
			this.graphClient.users(this.userId).messages(messageId)
						.move(MessageMoveParameterSet.newBuilder().withDestinationId(destFolderId).build())
						.buildRequest()
						.post();
		}
		
		public void deleteMessage(String messageId) {
			
			this.graphClient.users(this.userId).messages(messageId)
							.buildRequest().delete();
		}

		/**
		 * The expand query asks Graph to include the attached item, which extractImportInfosAux
		 * needs in order to read it as a Message.
		 */
		public Attachment getAttachment(String messageId, String attachmentId) {
			
			return this.graphClient.users(this.userId).messages(messageId)
								.attachments(attachmentId).buildRequest()
								.expand("microsoft.graph.itemattachment/item")
								.get();
		}
		
		/**
		 * Parses the parent email's MIME and checks its top-level parts from last to first. It
		 * returns the text of the first message/rfc822 part whose Message-ID header holds
		 * internetMessageId. Parts nested inside other multiparts aren't searched. When nothing
		 * matches, or the parent isn't multipart, it returns an empty string.
		 */
		public String extractMIMEMsg(String parentMIME, String internetMessageId) throws Exception {
			
			Session session = Session.getInstance(new Properties());
			MimeMessage parentMsg = new MimeMessage(session, new ByteArrayInputStream(parentMIME.getBytes(StandardCharsets.UTF_8)));
			
			Object content = parentMsg.getContent();
			if (!(content instanceof MimeMultipart)) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("extractMIMEMsg: parent message is not MimeMultipart");
				}
				return "";
			}
			MimeMultipart mpMsg = (MimeMultipart)content;
			for (int i = mpMsg.getCount() - 1; i >= 0; --i) {
				BodyPart part = mpMsg.getBodyPart(i);
				if (part.getContentType().equals("message/rfc822") && (part instanceof MimeBodyPart)) {
					MimeBodyPart mimePart = (MimeBodyPart)part;
					String childBody = IOUtils.toString(mimePart.getInputStream(), StandardCharsets.UTF_8);
					// The text searched for is 12 characters long, so pos + 12 starts just after
					// the header name.
					int pos = childBody.indexOf("\nMessage-ID:");
					if (pos < 0) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("extractMIMEMsg: cannot find Message-ID in part");
						}
						continue;
					}
					// The window is the id length plus 20 characters, leaving room for spaces and
					// angle brackets around the id. For a 30-character id it spans 50 characters
					// after the header name, or fewer when the part ends sooner.
					String temp = childBody.substring(pos + 12, Math.min(childBody.length(), pos + 32 + internetMessageId.length()));
					if (temp.contains(internetMessageId)) {
						return childBody;
					}
				}
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug("extractMIMEMsg: didn't find nested message");
			}
			return "";
		}
		
		/**
		 * How the MIME text is reached depends on depth. At depth 1 it is the message's own raw
		 * content. At depth 2 it is the raw value of the attachment on the top message, read
		 * through a URL ending in /$value. Deeper levels have no direct request, so the text is
		 * cut out of the parent's MIME.
		 */
		public String getMIMEContent(Stack<String> msgIds, String parentMIME, String internetMessageId) throws Exception {
			
			InputStream content;
			int stackDepth = msgIds.size();
			if (stackDepth == 1) {				
				MessageStreamRequestBuilder req = this.graphClient.users(this.userId).messages(msgIds.get(0)).content();
				content = req.buildRequest().get();				
			} else if (stackDepth == 2) {				
				String url = this.graphClient.users(this.userId).messages(msgIds.get(0)).attachments(msgIds.get(1)).buildRequest().getRequestUrl().toString() + "/$value";
				FileAttachmentStreamRequestBuilder req = new FileAttachmentStreamRequestBuilder(url, this.graphClient, null);
				content = req.buildRequest().get();				
			} else {
				return extractMIMEMsg(parentMIME, internetMessageId);
			}
			// The response stream is read whole into a String.
			return CoreHttpProvider.streamToString(content);
		}
		
	}

}
