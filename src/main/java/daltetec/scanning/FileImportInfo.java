package daltetec.scanning;

import java.io.File;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.util.FileType;

/**
 * A file queued for a page producer, with how its pages are split and the properties they get.
 */
public class FileImportInfo {

    private static final Logger LOG = LogManager.getLogger(FileImportInfo.class);

    public final File file;
    /** The first page of the file starts a new document, or a new folder. */
    public final boolean splitDoc;
    public final boolean splitFolder;
    public final Map<String, String> properties;
    /** The file is a temporary copy, deleted by {@link #cleanup()}. */
    public final boolean temporary;
    /** The name the pages keep as their source, e.g. an attachment's name. */
    public final String originalName;
    public final FileType fileType;
    /** The file is imported as it is instead of as images. */
    public final boolean eDoc;
    /** A decrypted copy of an encrypted file, read instead of it; deleted by {@link #cleanup()}. */
    public File decryptedFile;
    /** Statistics the caller attaches to the file's pages, or null. */
    public Object statsItem;

    public FileImportInfo(File file, boolean splitDoc, boolean splitFolder, Map<String, String> properties, boolean temporary,
            String originalName, FileType fileType, boolean eDoc) {
        this.file = file;
        this.splitDoc = splitDoc;
        this.splitFolder = splitFolder;
        this.properties = properties;
        this.temporary = temporary;
        this.originalName = originalName;
        this.fileType = fileType;
        this.eDoc = eDoc;
    }

    /**
     * Deletes the temporary file and the decrypted copy.
     */
    public void cleanup() {
        if (temporary) {
            delete(file);
        }
        if (decryptedFile != null) {
            delete(decryptedFile);
            decryptedFile = null;
        }
    }

    private static void delete(File f) {
        if (f.exists() && !f.delete()) {
            LOG.warn("Failed to delete temporary file {}", f.getAbsolutePath());
        }
    }
}
