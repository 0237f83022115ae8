package scanclient.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import daltetec.util.Throwing;

/**
 * Stream to a file that appears under its name only when the stream is closed after a complete
 * write; see AtomicFile.
 */
public class AtomicFileOutputStream extends FilterOutputStream {

    private final AtomicFile file;
    private boolean closed;

    public AtomicFileOutputStream(File target) throws IOException {
        this(new AtomicFile(target));
    }

    private AtomicFileOutputStream(AtomicFile file) throws IOException {
        super(file.startWrite());
        this.file = file;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            flush();
        } catch (IOException | RuntimeException ex) {
            file.failWrite((FileOutputStream) out);
            throw ex;
        }
        file.finishWrite((FileOutputStream) out);
    }

    /**
     * Runs writer on a stream to the file; the file is replaced only when writer completes.
     */
    public static void writeAtomically(File target, Throwing.Specific.Consumer<OutputStream, Exception> writer) throws Exception {
        AtomicFile file = new AtomicFile(target);
        FileOutputStream out = file.startWrite();
        try {
            writer.accept(out);
        } catch (Exception | Error ex) {
            file.failWrite(out);
            throw ex;
        }
        file.finishWrite(out);
    }
}
