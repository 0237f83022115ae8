package scanclient.util;

import javax.imageio.ImageIO;

/**
 * Sets up Java ImageIO for the page images: plug-ins on the class path are registered and images
 * are read without a disk cache.
 */
public class IIOManager {

	private static boolean inited;

	public static synchronized void init() {
		if (!inited) {
			ImageIO.scanForPlugins();
			ImageIO.setUseCache(false);
			inited = true;
		}
	}
}
