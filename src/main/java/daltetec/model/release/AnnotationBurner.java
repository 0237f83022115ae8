/*
 * Draws each annotation onto a page image's graphics. burn turns the annotation's centre and size
 * into a pixel box, then does one of three things: it scales a stored image into the box, outlines
 * the box when a rectangle annotation has no text, or writes that text sized to the box height.
 * font turns a "name:style:size" spec into an AWT font, which burn then rescales.
 */
package daltetec.model.release;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;

import scanclient.model.annotations.Annotation;
import scanclient.model.annotations.ImageAnnotation;
import scanclient.model.annotations.RectangleAnnotation;

import scanserver.released.dests.AnnotationImageManager;

/**
 * Draws annotations onto page images. An annotation's position is its centre, in pixels or,
 * when relative, in fractions of the image size.
 */
class AnnotationBurner {

	static void burn(Graphics2D g, Annotation a, int imageWidth, int imageHeight) {
		// Relative annotations are scaled by the image size, absolute ones by 1. For example, x
		// 0.5 and width 0.2 on a 1000-pixel-wide image give w 200 and a left edge of 500 - 100 =
		// 400.
		double sx = a.isRelative() ? imageWidth : 1;
		double sy = a.isRelative() ? imageHeight : 1;
		int w = (int) Math.round(a.getWidth() * sx);
		int h = (int) Math.round(a.getHeight() * sy);
		int x = (int) Math.round(a.getX() * sx) - w / 2;
		int y = (int) Math.round(a.getY() * sy) - h / 2;
		if (a instanceof ImageAnnotation) {
			Image img = AnnotationImageManager.getInstance().getImage(((ImageAnnotation) a).getPath());
			if (img != null) {
				g.drawImage(img, x, y, w, h, null);
			}
		} else if (a instanceof RectangleAnnotation) {
			RectangleAnnotation r = (RectangleAnnotation) a;
			g.setColor(r.getTextColor() != null ? r.getTextColor() : Color.BLACK);
			String text = r.getDisplayText();
			if (text == null || text.isEmpty()) {
				// The stroke width is one fiftieth of the shorter side, at least 1, so a 400x100
				// box gets a 2-pixel outline.
				g.setStroke(new BasicStroke(Math.max(1, Math.min(w, h) / 50f)));
				g.drawRect(x, y, w, h);
				return;
			}
			Font font = font(r.getFont());
			FontMetrics fm = g.getFontMetrics(font);
			// scale the font so that one line fills the annotation's height
			font = font.deriveFont(font.getSize2D() * h / Math.max(1, fm.getAscent() + fm.getDescent()));
			fm = g.getFontMetrics(font);
			g.setFont(font);
			// Centres the text horizontally and puts the baseline one ascent below the top, so the
			// rescaled line spans the box height.
			g.drawString(text, x + (w - fm.stringWidth(text)) / 2, y + fm.getAscent());
		}
	}

	/**
	 * @param spec "name:style:size", style plain, bold, italic or bolditalic
	 */
	private static Font font(String spec) {
		// Missing or empty parts keep the defaults: sans-serif, plain, size 12.
		String[] p = spec == null ? new String[0] : spec.split(":");
		String name = p.length > 0 && !p[0].isEmpty() ? p[0] : Font.SANS_SERIF;
		int style = Font.PLAIN;
		if (p.length > 1) {
			// Style matches substrings, so "bolditalic" sets both bits and any other word gives
			// plain.
			style = (p[1].contains("bold") ? Font.BOLD : 0) | (p[1].contains("italic") ? Font.ITALIC : 0);
		}
		int size = 12;
		if (p.length > 2) {
			try {
				// An unparsable size keeps 12, since burn rescales the font to the box height
				// anyway.
				size = Integer.parseInt(p[2].trim());
			} catch (NumberFormatException ex) {
				// default size
			}
		}
		return new Font(name, style, size);
	}
}
