package scanclient.model;

import java.io.Serializable;

/**
 * How a job splits imported files into documents: one for every file, one for every eDoc, one for
 * every file holding several images. {@link #DEFAULT} splits none of them.
 */
public class FileImportOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final FileImportOptions DEFAULT = new FileImportOptions();

    private boolean createDocumentsForEDocs;
    private boolean createDocumentsForEachFile;
    private boolean createDocumentsForMultiDocs;

    public boolean isCreateDocumentsForEDocs() {
        return createDocumentsForEDocs;
    }

    public boolean isCreateDocumentsForEachFile() {
        return createDocumentsForEachFile;
    }

    public boolean isCreateDocumentsForMultiDocs() {
        return createDocumentsForMultiDocs;
    }
}
