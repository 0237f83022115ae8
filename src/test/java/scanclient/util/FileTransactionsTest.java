/*
 * Sets up a move of a new file over an old one and a deletion named by a ._delete_ marker file in
 * a transaction folder, then starts both handles. After start the new content is in place and the
 * target is gone. Rollback brings back the source, the old destination and the deleted file, while
 * commit leaves only the new file in the destination folder and removes the marker.
 */
package scanclient.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File moves and deletions of a data transaction commit for good or roll back to the old files. */
class FileTransactionsTest {

    @TempDir
    Path dir;

    /**
     * Creates parent folders, so a test can name files in subfolders of the temporary folder.
     */
    File file(String name, String content) throws Exception {
        Path p = dir.resolve(name);
        Files.createDirectories(p.getParent());
        Files.writeString(p, content);
        return p.toFile();
    }

    @Test
    void rollbackRestoresReplacedAndDeletedFiles() throws Exception {
        File src = file("txn/1.tif", "new");
        File dst = file("batch/1.tif", "old");
        // The marker is empty; it and the target are both handed to DeleteFileTrxHandle.
        File marker = file("txn/2.tif._delete_", "");
        File target = file("batch/2.tif", "gone?");
        FileTransactions.TrxHandle mv = new FileTransactions.MoveFileTrxHandle(src, dst);
        FileTransactions.TrxHandle del = new FileTransactions.DeleteFileTrxHandle(marker, target);
        mv.start();
        del.start();
        assertEquals("new", Files.readString(dst.toPath()));
        assertFalse(target.exists());
        // Each handle undoes its own step; the move's rollback must put the new content back at
        // the source as well as restore the old destination.
        mv.rollback();
        del.rollback();
        assertEquals("new", Files.readString(src.toPath()));
        assertEquals("old", Files.readString(dst.toPath()));
        assertEquals("gone?", Files.readString(target.toPath()));
    }

    @Test
    void commitLeavesOnlyTheNewFiles() throws Exception {
        File src = file("txn/1.tif", "new");
        File dst = file("batch/1.tif", "old");
        File marker = file("txn/2.tif._delete_", "");
        File target = file("batch/2.tif", "gone");
        FileTransactions.TrxHandle mv = new FileTransactions.MoveFileTrxHandle(src, dst);
        FileTransactions.TrxHandle del = new FileTransactions.DeleteFileTrxHandle(marker, target);
        mv.start();
        del.start();
        mv.commit();
        del.commit();
        assertEquals("new", Files.readString(dst.toPath()));
        assertFalse(target.exists());
        assertFalse(marker.exists());
        // Counting the folder's entries shows that no kept copy of the replaced or deleted file is
        // left after commit; the listing stream is closed by the try.
        try (var files = Files.list(dst.getParentFile().toPath())) {
            assertEquals(1, files.count());
        }
        assertTrue(dst.exists());
    }
}
