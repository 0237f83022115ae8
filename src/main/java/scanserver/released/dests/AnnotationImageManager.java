package scanserver.released.dests;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Images of image annotations: looked up in the rubberstamps archive first, then as a file.
 * Images are read once and kept.
 */
public class AnnotationImageManager {

	private static final Logger LOG = LogManager.getLogger(AnnotationImageManager.class);

	private static AnnotationImageManager instance = new AnnotationImageManager(null);

	private final File rubberstampsArchive;
	private final Map<String, Image> images = new ConcurrentHashMap<>();

	private AnnotationImageManager(File rubberstampsArchive) {
		this.rubberstampsArchive = rubberstampsArchive;
	}

	/**
	 * @param rubberstampsArchive the rubberstamps jar, or null when there is none
	 */
	public static synchronized void init(File rubberstampsArchive) {
		instance = new AnnotationImageManager(rubberstampsArchive);
	}

	public static synchronized AnnotationImageManager getInstance() {
		return instance;
	}

	/**
	 * @return the image stored under the path, or null when there is none
	 */
	public Image getImage(String path) {
		if (path == null) {
			return null;
		}
		Image img = images.get(path);
		if (img == null) {
			try {
				img = readImage(path);
			} catch (IOException ex) {
				LOG.error("Cannot read annotation image " + path, ex);
			}
			if (img != null) {
				images.put(path, img);
			} else {
				LOG.warn("Annotation image not found: " + path);
			}
		}
		return img;
	}

	private Image readImage(String path) throws IOException {
		if (rubberstampsArchive != null) {
			try (ZipFile zip = new ZipFile(rubberstampsArchive)) {
				String name = path.replace('\\', '/');
				ZipEntry entry = zip.getEntry(name.startsWith("/") ? name.substring(1) : name);
				if (entry != null) {
					try (InputStream in = zip.getInputStream(entry)) {
						return ImageIO.read(in);
					}
				}
			}
		}
		File file = new File(path);
		return file.isFile() ? ImageIO.read(file) : null;
	}
}
