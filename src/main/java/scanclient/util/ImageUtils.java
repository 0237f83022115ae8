package scanclient.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Image helpers.
 */
public class ImageUtils {

	/**
	 * @return the image itself when it is a BufferedImage, else a copy drawn into one (null for null)
	 */
	public static BufferedImage toBufferedImage(Image img) {
		if (img == null || img instanceof BufferedImage) {
			return (BufferedImage) img;
		}
		img = new ImageIcon(img).getImage(); // waits until the image is loaded
		BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		try {
			g.drawImage(img, 0, 0, null);
		} finally {
			g.dispose();
		}
		return bi;
	}
}
