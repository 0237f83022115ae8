package scanclient.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import daltetec.util.SafeMethods;

/**
 * File helpers.
 */
public class FileUtils {

    private static final String MD5_EXT = ".md5";

    private FileUtils() {
    }

    public static List<String> readFile(File file) throws IOException {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    public static void writeFile(File file, List<String> lines) throws IOException {
        writeFile(file, lines, StandardCharsets.UTF_8.name());
    }

    public static void writeFile(File file, List<String> lines, String encoding) throws IOException {
        Files.write(file.toPath(), lines, Charset.forName(encoding));
    }

    public static void appendToFile(File file, List<String> lines, String encoding) throws IOException {
        Files.write(file.toPath(), lines, Charset.forName(encoding), StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
    }

    public static void writeToFile(File file, String text) throws IOException {
        writeToFile(file, text, StandardCharsets.UTF_8.name());
    }

    public static void writeToFile(File file, String text, String encoding) throws IOException {
        writeToFile(file, text.getBytes(encoding));
    }

    public static void writeToFile(File file, byte[] data) throws IOException {
        Files.write(file.toPath(), data);
    }

    /**
     * Writes data through one channel write, without buffering copies.
     */
    public static void writeToFileFast(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.getChannel().write(java.nio.ByteBuffer.wrap(data));
        }
    }

    public static void toFile(InputStream in, File file) throws IOException {
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        return in.transferTo(out);
    }

    public static void copyFile(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * Copies a file, or a directory with all it holds, to the target path.
     */
    public static void copyDirectory(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            File[] children = from.listFiles();
            if (children == null) {
                throw new IOException("Cannot list directory " + from);
            }
            for (File child : children) {
                copyDirectory(child, new File(to, child.getName()));
            }
        } else {
            copyFile(from, to);
        }
    }

    /**
     * Deletes a file, or a directory with all it holds. Returns whether it is gone.
     */
    public static boolean deleteDir(File dir) {
        File[] children = dir.isDirectory() ? dir.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete() || !dir.exists();
    }

    /**
     * Moves a file, replacing the target: atomically where the file system can, else by copy and
     * delete.
     */
    public static void safeMoveFile(File from, File to) throws IOException {
        try {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static File createTempDir() throws IOException {
        return createTempDir("tmp");
    }

    public static File createTempDir(String prefix) throws IOException {
        return Files.createTempDirectory(prefix).toFile();
    }

    public static void deleteTempDir(File dir) {
        if (dir != null) {
            deleteDir(dir);
        }
    }

    /**
     * The extension after the last dot of the name, without the dot; "" when there is none.
     */
    public static String extractFileExtension(String filename) {
        int dot = filename.lastIndexOf('.');
        int sep = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
        return dot > sep ? filename.substring(dot + 1) : "";
    }

    /**
     * The name without its extension.
     */
    public static String extractFileBaseName(String filename) {
        String ext = extractFileExtension(filename);
        return ext.isEmpty() && !filename.endsWith(".") ? filename
                : filename.substring(0, filename.length() - ext.length() - 1);
    }

    public static String removeFileExtension(String filename) {
        return extractFileBaseName(filename);
    }

    /**
     * A file of that name that does not exist yet: the name itself, or the base name with "_1",
     * "_2", ... before the extension.
     */
    public static File uniqueFilename(File file) {
        String name = file.getName();
        String ext = extractFileExtension(name);
        String base = extractFileBaseName(name);
        File candidate = file;
        for (int i = 1; candidate.exists(); i++) {
            candidate = new File(file.getParentFile(), base + "_" + i + (ext.isEmpty() ? "" : "." + ext));
        }
        return candidate;
    }

    /**
     * Whether file, after resolving "..", lies inside dir.
     */
    public static boolean isFileBelowDir(File file, File dir) throws IOException {
        return file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
    }

    /**
     * Takes an exclusive lock on the file. The pair holds the lock (null when another process
     * holds it) and the open file, which unlockFile closes.
     */
    public static Pair<FileLock, RandomAccessFile> lockFile(File file) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        try {
            return new Pair<>(raf.getChannel().tryLock(), raf);
        } catch (IOException | RuntimeException ex) {
            raf.close();
            throw ex;
        }
    }

    public static void unlockFile(Pair<FileLock, RandomAccessFile> lock) {
        if (lock == null) {
            return;
        }
        try {
            if (lock.getA() != null) {
                lock.getA().release();
            }
        } catch (IOException ex) {
            // closing the file below drops the lock too
        }
        SafeMethods.close(lock.getB());
    }

    /**
     * Writes the hash into "<file>.md5" beside the file.
     */
    public static void writeMd5HashFile(File file, String hash) throws IOException {
        writeToFile(new File(file.getPath() + MD5_EXT), hash);
    }

    /**
     * Whether the file is password protected: an encrypted PDF, or an Office document of the
     * XML formats stored as an encrypted compound file.
     */
    public static boolean isEncryptedFile(File file, FileType type, String originalName) throws IOException {
        if (type == FileType.PDF) {
            try (PDDocument doc = PDDocument.load(file)) {
                return doc.isEncrypted();
            } catch (InvalidPasswordException ex) {
                return true;
            }
        }
        if (FileType.isSupportedMSODocument(type) && type.isZipBased()) {
            return FileType.isCompoundFile(file);
        }
        return false;
    }
}
