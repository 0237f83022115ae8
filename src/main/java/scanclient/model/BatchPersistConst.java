package scanclient.model;

import java.io.File;

/**
 * Where the files of the batches are kept: a directory per batch id under the storage directory.
 */
public final class BatchPersistConst {

    private static volatile String storageDir;

    private BatchPersistConst() {
    }

    /**
     * Sets the storage directory. The server keeps no local copies, so it passes empty client
     * and temporary directories and false for local storage.
     */
    public static void init(String storageDir, String clientDir, String tempDir, boolean localStorage) {
        BatchPersistConst.storageDir = storageDir;
    }

    /**
     * The directory of a batch's files.
     */
    public static File getBatchDir(long batchId) {
        return new File(storageDir, String.valueOf(batchId));
    }
}
