package scanserver.clientapi;

import java.io.File;

import javax.activation.FileDataSource;

/**
 * A file sent as the response body, offered to the client for saving under the attachment name.
 */
public class FileAttachmentDataSource extends FileDataSource {

    private final String attachmentName;

    public FileAttachmentDataSource(File file, String attachmentName) {
        super(file);
        this.attachmentName = attachmentName;
    }

    public String getAttachmentName() {
        return attachmentName;
    }
}
