/*
 * Serializes page annotations to an XML string with a StAX writer: an Annotations root holds one
 * Page element per page, each with Image or Rectangle children carrying geometry and type-specific
 * attributes, then CustomImage elements whose text is a base64 PNG. Stream errors become
 * IOException, and ImageIO failures pass through as IOException.
 */
package scanclient.tc.model;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import scanclient.model.Page;
import scanclient.model.annotations.Annotation;
import scanclient.model.annotations.ImageAnnotation;
import scanclient.model.annotations.RectangleAnnotation;

/**
 * XML forms of model objects.
 */
public class JaxbUtil {

	/**
	 * The annotations of the pages, one Page element each, and the custom images they use
	 * (PNG, base64) keyed by their hash.
	 */
	public static String annotationsMultiPageToXml(List<Page> pages, Map<String, BufferedImage> customImages) throws IOException {
		// Output collects in memory; the UTF-8 in the prolog is only a label, since the result
		// comes back as a Java String.
		StringWriter out = new StringWriter();
		try {
			XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
			w.writeStartDocument("UTF-8", "1.0");
			w.writeStartElement("Annotations");
			for (Page p : pages) {
				w.writeStartElement("Page");
				w.writeAttribute("id", Long.toString(p.getId()));
				if (p.getFileName() != null) {
					w.writeAttribute("file", p.getFileName());
				}
				for (Annotation a : p.getAnnotations()) {
					// Any annotation that is not an ImageAnnotation is written as Rectangle; if it
					// is not a RectangleAnnotation either, the element carries only the geometry
					// attributes.
					w.writeStartElement(a instanceof ImageAnnotation ? "Image" : "Rectangle");
					w.writeAttribute("x", Double.toString(a.getX()));
					w.writeAttribute("y", Double.toString(a.getY()));
					w.writeAttribute("width", Double.toString(a.getWidth()));
					w.writeAttribute("height", Double.toString(a.getHeight()));
					w.writeAttribute("relative", Boolean.toString(a.isRelative()));
					if (a instanceof ImageAnnotation) {
						ImageAnnotation ia = (ImageAnnotation) a;
						if (ia.getPath() != null) {
							w.writeAttribute("path", ia.getPath());
						}
						if (ia.isCustomImageAnnotation()) {
							w.writeAttribute("customImage", ia.getCustomImageHash());
						}
					} else if (a instanceof RectangleAnnotation) {
						RectangleAnnotation r = (RectangleAnnotation) a;
						if (r.getFont() != null) {
							w.writeAttribute("font", r.getFont());
						}
						Color c = r.getTextColor();
						if (c != null) {
							// Masking with 0xffffff drops the alpha byte, leaving six hex digits;
							// opaque red, getRGB 0xffff0000, is written as #ff0000.
							w.writeAttribute("color", String.format("#%06x", c.getRGB() & 0xffffff));
						}
						if (r.getDisplayText() != null) {
							// Text has to come after all attributes, because a StAX writer accepts
							// attributes only before element content.
							w.writeCharacters(r.getDisplayText());
						}
					}
					w.writeEndElement();
				}
				w.writeEndElement();
			}
			if (customImages != null) {
				for (Map.Entry<String, BufferedImage> e : customImages.entrySet()) {
					// Entries with a null image are skipped, so a hash an annotation refers to may
					// have no CustomImage element.
					if (e.getValue() == null) {
						continue;
					}
					ByteArrayOutputStream png = new ByteArrayOutputStream();
					ImageIO.write(e.getValue(), "png", png);
					w.writeStartElement("CustomImage");
					w.writeAttribute("hash", e.getKey());
					w.writeCharacters(Base64.getEncoder().encodeToString(png.toByteArray()));
					w.writeEndElement();
				}
			}
			w.writeEndElement();
			w.writeEndDocument();
			w.close();
		} catch (XMLStreamException ex) {
			throw new IOException("Cannot write annotations XML", ex);
		}
		return out.toString();
	}
}
