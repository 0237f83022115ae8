package daltetec.freeimage;

import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Chooses the library that reads and writes page images (setting "imagenio"), passed on to the
 * worker JVMs as -Dimagenio.
 */
public class FreeImageHelper {

	private static final Logger LOG = LogManager.getLogger(FreeImageHelper.class);

	public enum NIOMethod {
		/** Java ImageIO */
		IMAGEIO
	}

	private static volatile NIOMethod nioMethod = NIOMethod.IMAGEIO;

	/**
	 * @param name a {@link NIOMethod} name in any case; null or empty keeps ImageIO
	 */
	public static void setNIOMethod(String name) {
		if (name == null || name.trim().isEmpty()) {
			nioMethod = NIOMethod.IMAGEIO;
			return;
		}
		try {
			nioMethod = NIOMethod.valueOf(name.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException ex) {
			LOG.warn("Unknown image NIO method '{}', using {}", name, NIOMethod.IMAGEIO);
			nioMethod = NIOMethod.IMAGEIO;
		}
		LOG.info("Image NIO method: {}", nioMethod);
	}

	public static NIOMethod getNIOMethod() {
		return nioMethod;
	}
}
