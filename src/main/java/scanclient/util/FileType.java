/*
 * Tells file kinds apart by the first 512 bytes of the file, falling back to the lower-cased
 * extension and, for text-like files, to leading mail header lines. Each kind carries a MimeType
 * with its content type string and default extension; OTHER has none. detect checks signatures in
 * a fixed order, and the first match wins. isCompoundFile is used by FileUtils.isEncryptedFile to
 * recognise XML Office formats stored in a compound file.
 */
package scanclient.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Kinds of files the program imports and exports, told apart by content and name.
 */
public enum FileType {
    TIF(MimeType.TIFF), JPG(MimeType.JPEG), PNG(MimeType.PNG), GIF(MimeType.GIF), BMP(MimeType.BMP),
    PDF(MimeType.PDF), EML(MimeType.RFC822), TXT(MimeType.TEXT), HTML(MimeType.HTML), XML(MimeType.XML),
    RTF(MimeType.RTF), DOC(MimeType.DOC), XLS(MimeType.XLS), PPT(MimeType.PPT), DOCX(MimeType.DOCX),
    /**
     * OTHER carries a null MimeType, so getMimeType returns null for it.
     */
    XLSX(MimeType.XLSX), PPTX(MimeType.PPTX), OTHER(null);

    /**
     * Content types with the file extension they are given by default.
     */
    public enum MimeType {
        TIFF("image/tiff", "tif"), JPEG("image/jpeg", "jpg"), PNG("image/png", "png"), GIF("image/gif", "gif"),
        BMP("image/bmp", "bmp"), PDF("application/pdf", "pdf"), RFC822("message/rfc822", "eml"),
        TEXT("text/plain", "txt"), HTML("text/html", "html"), XML("text/xml", "xml"), RTF("application/rtf", "rtf"),
        DOC("application/msword", "doc"), XLS("application/vnd.ms-excel", "xls"),
        PPT("application/vnd.ms-powerpoint", "ppt"),
        DOCX("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx"),
        XLSX("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx"),
        PPTX("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");

        private final String type;
        private final String defaultExt;

        MimeType(String type, String defaultExt) {
            this.type = type;
            this.defaultExt = defaultExt;
        }

        public String getDefaultExt() {
            return defaultExt;
        }

        /**
         * The known type of that name, ignoring case; null for any other.
         */
        public static MimeType fromString(String type) {
            for (MimeType mt : values()) {
                // A null argument is compared as "", which matches no type. Surrounding spaces and
                // case are ignored, so " IMAGE/PNG " gives PNG.
                if (mt.type.equalsIgnoreCase(type == null ? "" : type.trim())) {
                    return mt;
                }
            }
            return null;
        }
    }

    /**
     * These are matched only at the very start of the lower-cased head. "x-" covers any header
     * beginning with x-.
     */
    private static final String[] MAIL_HEADERS = {"received:", "return-path:", "from:", "mime-version:",
            "message-id:", "date:", "subject:", "to:", "delivered-to:", "x-"};

    private final MimeType mimeType;

    FileType(MimeType mimeType) {
        this.mimeType = mimeType;
    }

    public MimeType getMimeType() {
        return mimeType;
    }

    public static boolean isSupportedMSODocument(FileType type) {
        return type == DOC || type == XLS || type == PPT || type == DOCX || type == XLSX || type == PPTX;
    }

    /**
     * These are the three XML Office kinds. isEncryptedFile treats one of them stored as a
     * compound file as encrypted.
     */
    boolean isZipBased() {
        return this == DOCX || this == XLSX || this == PPTX;
    }

    /**
     * Whether the file starts with the signature of an OLE2 compound file.
     */
    static boolean isCompoundFile(File file) throws IOException {
        // A file shorter than 8 bytes gives false, because startsWith checks the length first.
        byte[] head = readHead(file, 8);
        return startsWith(head, 0xD0, 0xCF, 0x11, 0xE0, 0xA1, 0xB1, 0x1A, 0xE1);
    }

    /**
     * The type by the file's first bytes, then by its extension. Mail messages are also known by
     * their leading header lines, whatever their name.
     */
    public static FileType detect(File file) throws IOException {
        byte[] h = readHead(file, 512);
        // Lower-casing makes "A.PDF" give "pdf". A name without a dot gives "".
        String ext = FileUtils.extractFileExtension(file.getName()).toLowerCase(Locale.ROOT);
        // Content signatures are checked before the extension, so a PDF named "x.txt" is still
        // PDF.
        if (startsWith(h, '%', 'P', 'D', 'F')) return PDF;
        if (startsWith(h, 'I', 'I', 42, 0) || startsWith(h, 'M', 'M', 0, 42)) return TIF;
        if (startsWith(h, 0xFF, 0xD8, 0xFF)) return JPG;
        if (startsWith(h, 0x89, 'P', 'N', 'G')) return PNG;
        if (startsWith(h, 'G', 'I', 'F', '8')) return GIF;
        // "BM" is only two bytes, so the name must also end in bmp or have no extension. A
        // "notes.txt" that starts with "BM" falls through to the extension checks.
        if (startsWith(h, 'B', 'M') && (ext.equals("bmp") || ext.isEmpty())) return BMP;
        if (startsWith(h, '{', '\\', 'r', 't', 'f')) return RTF;
        // For a compound file header, only the extension tells the kinds apart. Any name that is
        // not listed gives DOC.
        if (startsWith(h, 0xD0, 0xCF, 0x11, 0xE0)) {
            switch (ext) {
                case "xls": return XLS;
                case "ppt": return PPT;
                case "docx": return DOCX;
                case "xlsx": return XLSX;
                case "pptx": return PPTX;
                default: return DOC;
            }
        }
        // This is the ZIP signature. Only the three Office XML extensions are recognised, so for
        // example "a.zip" gives OTHER.
        if (startsWith(h, 'P', 'K', 3, 4)) {
            switch (ext) {
                case "docx": return DOCX;
                case "xlsx": return XLSX;
                case "pptx": return PPTX;
                default: return OTHER;
            }
        }
        switch (ext) {
            case "eml": return EML;
            case "htm": case "html": return HTML;
            case "xml": return XML;
            // A .txt file whose head starts like a mail message is taken as EML.
            case "txt": return looksLikeMail(h) ? EML : TXT;
            default: return looksLikeMail(h) ? EML : OTHER;
        }
    }

    private static boolean looksLikeMail(byte[] head) {
        // ISO-8859-1 maps every byte to exactly one char, so binary data cannot make the decoding
        // fail.
        String text = new String(head, StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
        int colon = text.indexOf(':');
        // The head needs a colon after its first char and a line break somewhere. For example,
        // "Subject: hi\n" passes and goes on to the header check, while ": x\n" is rejected.
        if (colon <= 0 || !text.contains("\n")) {
            return false;
        }
        for (String header : MAIL_HEADERS) {
            if (text.startsWith(header)) {
                return true;
            }
        }
        return false;
    }

    private static byte[] readHead(File file, int max) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // readNBytes stops early at end of file, so a short file gives fewer bytes and an
            // empty file gives none.
            return in.readNBytes(max);
        }
    }

    private static boolean startsWith(byte[] data, int... sig) {
        if (data.length < sig.length) {
            return false;
        }
        for (int i = 0; i < sig.length; i++) {
            // Masking turns a signed byte into 0..255, so byte -1 compares equal to 0xFF.
            if ((data[i] & 0xFF) != sig[i]) {
                return false;
            }
        }
        return true;
    }
}
