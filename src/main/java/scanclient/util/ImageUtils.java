package scanclient.util;

import com.miriria.tc.model.object.ImageImportOptions;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;

import daltetec.model.release.ImageOutputUtils;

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

	/**
	 * @return the image in the colour mode asked for; the image itself when it is in that mode
	 *         already or the mode is Original
	 */
	public static BufferedImage convertColorModeIfRequired(BufferedImage img, ImageImportOptions.ImagesMode mode, boolean dithering) {
		if (mode == null || mode == ImageImportOptions.ImagesMode.Original || mode == getImageColorMode(img)) {
			return img;
		}
		switch (mode) {
			case BlackAndWhite: return ImageOutputUtils.toBinary(img, dithering);
			case Grayscale: return ImageOutputUtils.copy(img, BufferedImage.TYPE_BYTE_GRAY);
			default: return ImageOutputUtils.copy(img, BufferedImage.TYPE_INT_RGB);
		}
	}

	/**
	 * @return BlackAndWhite for 1 bit per pixel, Grayscale for one grey band, else Color
	 */
	public static ImageImportOptions.ImagesMode getImageColorMode(BufferedImage img) {
		if (img.getColorModel().getPixelSize() == 1) {
			return ImageImportOptions.ImagesMode.BlackAndWhite;
		}
		return img.getColorModel().getNumColorComponents() == 1 ? ImageImportOptions.ImagesMode.Grayscale : ImageImportOptions.ImagesMode.Color;
	}

	/**
	 * @return the factor that brings the image to the options' highest resolution, e.g. 0.5 for 300
	 *         DPI and a highest of 150; 1 when it is not above it or either is unknown
	 */
	public static float getImageSizeConversionRatio(int width, int height, double dpiX, double dpiY, ImageImportOptions options) {
		double dpi = Math.max(dpiX, dpiY);
		if (options.getMaxDpi() <= 0 || dpi <= options.getMaxDpi()) {
			return 1f;
		}
		return (float) (options.getMaxDpi() / dpi);
	}

	/**
	 * @param maxSide the length the longer side is scaled to
	 * @param keepType the copy has the image's type (a black and white image stays one); else RGB
	 * @param bicubic bicubic instead of bilinear interpolation
	 */
	public static BufferedImage scaleWithAffineTransform(BufferedImage img, int maxSide, boolean keepType, boolean bicubic) {
		double scale = (double) maxSide / Math.max(img.getWidth(), img.getHeight());
		int w = Math.max(1, (int) Math.round(img.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(img.getHeight() * scale));
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		AffineTransformOp op = new AffineTransformOp(AffineTransform.getScaleInstance(scale, scale),
				bicubic ? AffineTransformOp.TYPE_BICUBIC : AffineTransformOp.TYPE_BILINEAR);
		Graphics2D g = out.createGraphics();
		try {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, w, h);
			g.drawImage(ImageOutputUtils.copy(img, BufferedImage.TYPE_INT_RGB), op, 0, 0);
		} finally {
			g.dispose();
		}
		if (keepType && img.getType() != BufferedImage.TYPE_INT_RGB && img.getType() != BufferedImage.TYPE_CUSTOM) {
			return getImageColorMode(img) == ImageImportOptions.ImagesMode.BlackAndWhite ? ImageOutputUtils.toBinary(out, false)
					: ImageOutputUtils.copy(out, img.getType());
		}
		return out;
	}

	/**
	 * Writes the strings across the image, one line each, in grey on its middle third.
	 */
	public static void watermark(BufferedImage img, String[] strings) {
		Graphics2D g = img.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
			g.setColor(Color.GRAY);
			int lineHeight = Math.max(1, img.getHeight() / 3 / Math.max(1, strings.length));
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, lineHeight));
			FontMetrics fm = g.getFontMetrics();
			for (int i = 0; i < strings.length; i++) {
				int x = (img.getWidth() - fm.stringWidth(strings[i])) / 2;
				int y = img.getHeight() / 3 + i * lineHeight + fm.getAscent();
				g.drawString(strings[i], x, y);
			}
		} finally {
			g.dispose();
		}
	}

	/**
	 * Saves the image as a one-page TIFF with the resolution in its metadata.
	 *
	 * @param compression the TIFF compression type, or null: CCITT T.6 for black and white, else LZW
	 */
	public static void saveTiff(File file, BufferedImage img, String compression, float quality, double dpiX, double dpiY) throws IOException {
		saveTiff(file, img, compression, quality, createDefaultTifImageMetadata(img, dpiX, dpiY));
	}

	/**
	 * Saves the image as a one-page TIFF with the given metadata.
	 *
	 * @param compression the TIFF compression type, or null: CCITT T.6 for black and white, else LZW
	 * @param quality the compression quality, for a lossy compression
	 */
	public static void saveTiff(File file, BufferedImage img, String compression, float quality, IIOMetadata metadata) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		file.delete();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(ios);
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionType(compression != null ? compression
					: getImageColorMode(img) == ImageImportOptions.ImagesMode.BlackAndWhite ? "CCITT T.6" : "LZW");
			if (!param.isCompressionLossless()) {
				param.setCompressionQuality(quality);
			}
			writer.write(null, new IIOImage(img, null, metadata), param);
		} finally {
			writer.dispose();
		}
	}

	/**
	 * @return TIFF metadata for the image holding the resolution (0 or less: none)
	 */
	public static IIOMetadata createDefaultTifImageMetadata(BufferedImage img, double dpiX, double dpiY) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		try {
			IIOMetadata md = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), writer.getDefaultWriteParam());
			if (dpiX > 0 && dpiY > 0) {
				IIOMetadataNode dim = new IIOMetadataNode("Dimension");
				dim.appendChild(pixelSize("HorizontalPixelSize", dpiX));
				dim.appendChild(pixelSize("VerticalPixelSize", dpiY));
				IIOMetadataNode root = new IIOMetadataNode(IIOMetadataFormatImpl.standardMetadataFormatName);
				root.appendChild(dim);
				md.mergeTree(IIOMetadataFormatImpl.standardMetadataFormatName, root);
			}
			return md;
		} catch (IIOInvalidTreeException ex) {
			throw new IOException("Cannot set the resolution of a TIFF", ex);
		} finally {
			writer.dispose();
		}
	}

	private static IIOMetadataNode pixelSize(String name, double dpi) {
		IIOMetadataNode node = new IIOMetadataNode(name);
		node.setAttribute("value", Double.toString(25.4 / dpi));
		return node;
	}
}
