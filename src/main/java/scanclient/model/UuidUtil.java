package scanclient.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.UUID;

/**
 * Unique identifiers for entities and program instances.
 */
public class UuidUtil {

    private UuidUtil() {
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * The uuid stored under property in the properties file; when the file or the property is
     * missing, a new uuid is generated and saved there, so the same one is returned next time.
     */
    public static String readOrCreateAndSaveUuid(File file, String property) throws IOException {
        Properties props = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        String uuid = props.getProperty(property);
        if (uuid == null || uuid.trim().isEmpty()) {
            uuid = generateUuid();
            props.setProperty(property, uuid);
            try (OutputStream out = new FileOutputStream(file)) {
                props.store(out, null);
            }
        }
        return uuid.trim();
    }
}
