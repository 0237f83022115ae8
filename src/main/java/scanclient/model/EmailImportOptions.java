package scanclient.model;

import java.io.Serializable;

/**
 * What a job makes of an imported e-mail: which versions of it (the original .eml, its image, text
 * and HTML bodies, its attachments) become pages, and where new documents and folders start.
 * DEFAULT, for jobs without e-mail options, imports the original e-mail and its attachments, one
 * document per e-mail and per embedded e-mail.
 */
public class EmailImportOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final EmailImportOptions DEFAULT = new EmailImportOptions();

    private boolean createDocumentForEmail = true;
    private boolean createFolder = false;
    private boolean createDocuments = false;
    private boolean importOriginalEmail = true;
    private boolean importImageVersion = false;
    private boolean importTextVersion = false;
    private boolean importHtmlVersion = false;
    private boolean importRtfVersion = false;
    private boolean importIncludeHeader = false;
    private boolean importAttachments = true;
    private boolean createDocumentForEmbeddedEmail = true;
    private boolean createFoldersForEmbeddedEmails = false;

    /** A new document for each e-mail. */
    public boolean isCreateDocumentForEmail() {
        return createDocumentForEmail;
    }

    /** A new folder for each e-mail. */
    public boolean isCreateFolder() {
        return createFolder;
    }

    /** A new document for each attachment. */
    public boolean isCreateDocuments() {
        return createDocuments;
    }

    public boolean isImportOriginalEmail() {
        return importOriginalEmail;
    }

    public boolean isImportImageVersion() {
        return importImageVersion;
    }

    public boolean isImportTextVersion() {
        return importTextVersion;
    }

    public boolean isImportHtmlVersion() {
        return importHtmlVersion;
    }

    public boolean isImportRtfVersion() {
        return importRtfVersion;
    }

    /** The text and HTML versions start with the sender, date, recipients and subject. */
    public boolean isImportIncludeHeader() {
        return importIncludeHeader;
    }

    public boolean isImportAttachments() {
        return importAttachments;
    }

    public boolean isCreateDocumentForEmbeddedEmail() {
        return createDocumentForEmbeddedEmail;
    }

    public boolean isCreateFoldersForEmbeddedEmails() {
        return createFoldersForEmbeddedEmails;
    }
}
