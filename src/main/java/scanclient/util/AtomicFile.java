package scanclient.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A file that is written in full or not at all: the data goes to "<name>.new" and replaces the
 * file only when the write finishes, so a reader never sees a partly written file.
 */
public class AtomicFile {

    private final File baseFile;
    private final File newFile;

    public AtomicFile(File baseFile) {
        this.baseFile = baseFile;
        this.newFile = new File(baseFile.getPath() + ".new");
    }

    public AtomicFile(String filename) {
        this(new File(filename));
    }

    public File getBaseFile() {
        return baseFile;
    }

    public FileOutputStream startWrite() throws IOException {
        File parent = newFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return new FileOutputStream(newFile);
    }

    /**
     * Closes the stream and puts the written data in place of the file.
     */
    public void finishWrite(FileOutputStream out) throws IOException {
        out.getFD().sync();
        out.close();
        FileUtils.safeMoveFile(newFile, baseFile);
    }

    /**
     * Closes the stream (may be null) and drops what was written; the file stays as it was.
     */
    public void failWrite(FileOutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ex) {
                // the data is dropped anyway
            }
        }
        newFile.delete();
    }

    @Override
    public String toString() {
        return baseFile.getPath();
    }
}
