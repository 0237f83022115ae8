/*
 * Makes file changes in two phases so a group of them can be undone together. start does the
 * change and first moves aside any file it would replace, to a sibling whose path is the target
 * path plus BACKUP_EXT. commit deletes that backup, and rollback moves files back to where they
 * were. Each handle keeps flags recording which steps its start finished, so rollback undoes only
 * those steps. A caller runs start, then either commit or rollback.
 */
package scanclient.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File changes in two phases: start does the change but keeps what it replaces, commit drops the
 * kept copy, rollback puts everything back.
 */
public final class FileTransactions {

    /**
     * For example, the backup of "scan/a.tif" is "scan/a.tif.trxbak".
     */
    private static final String BACKUP_EXT = ".trxbak";

    private FileTransactions() {
    }

    public interface TrxHandle {
        void start() throws IOException;

        void commit();

        void rollback();
    }

    private static void move(File from, File to) throws IOException {
        // REPLACE_EXISTING lets a move overwrite a backup or a destination that is already there.
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Moves src to dst; a file at dst is kept aside until commit.
     */
    public static class MoveFileTrxHandle implements TrxHandle {
        private final File src;
        private final File dst;
        private final File backup;
        private boolean hadDst;
        private boolean moved;

        public MoveFileTrxHandle(File src, File dst) {
            this.src = src;
            this.dst = dst;
            this.backup = new File(dst.getPath() + BACKUP_EXT);
        }

        @Override
        public void start() throws IOException {
            hadDst = false;
            if (dst.exists()) {
                // hadDst is set only after the backup move succeeds, so rollback never moves a
                // backup that does not exist.
                move(dst, backup);
                hadDst = true;
            }
            File dir = dst.getParentFile();
            // mkdirs returns false when it cannot create the directories, and that is turned into
            // an IOException before src is touched.
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IOException("Cannot create directory " + dir);
            }
            move(src, dst);
            moved = true;
        }

        @Override
        public void commit() {
            if (hadDst) {
                backup.delete();
            }
        }

        @Override
        public void rollback() {
            try {
                if (moved) {
                    // This runs before the backup is restored. The moved file leaves dst first, so
                    // the backup cannot overwrite it.
                    move(dst, src);
                    moved = false;
                }
                if (hadDst) {
                    move(backup, dst);
                    hadDst = false;
                }
            } catch (IOException ex) {
                // rollback declares no IOException, so the failure is wrapped. Each flag is
                // cleared after its own step succeeds, so a repeated rollback skips the steps
                // already done.
                throw new IllegalStateException("Cannot roll back the move of " + src + " to " + dst, ex);
            }
        }
    }

    /**
     * Deletes target, as the marker file asks; the target is kept aside until commit, which also
     * removes the marker.
     */
    public static class DeleteFileTrxHandle implements TrxHandle {
        private final File marker;
        private final File target;
        private final File backup;
        private boolean hadTarget;

        public DeleteFileTrxHandle(File marker, File target) {
            this.marker = marker;
            this.target = target;
            this.backup = new File(target.getPath() + BACKUP_EXT);
        }

        @Override
        public void start() throws IOException {
            hadTarget = false;
            if (target.exists()) {
                move(target, backup);
                hadTarget = true;
            }
        }

        @Override
        public void commit() {
            if (hadTarget) {
                backup.delete();
            }
            // The marker is deleted only on commit, so after a rollback the marker is still there.
            marker.delete();
        }

        @Override
        public void rollback() {
            if (hadTarget) {
                try {
                    move(backup, target);
                    hadTarget = false;
                } catch (IOException ex) {
                    throw new IllegalStateException("Cannot restore " + target, ex);
                }
            }
        }
    }
}
