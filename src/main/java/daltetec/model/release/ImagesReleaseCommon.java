/*
 * Defines the option sets and defaults of the images export destination and builds that
 * destination with its full parameter list. Every default is stored as text: enum defaults through
 * name(), flags as "false", numbers as digit strings. The OCR and automatic annotation settings
 * are whole objects kept as XML text in parameters, and the decode methods turn them back into
 * objects through ObjUtils. The standalone flag passed to createImagesReleaseDestination changes
 * only the default image format.
 */
package daltetec.model.release;

import com.miriria.tc.model.object.NuanceOcrConfig;
import com.miriria.tc.model.object.OcrConfig;

import java.awt.Color;
import java.io.Serializable;
import java.util.Arrays;

import scanclient.util.ObjUtils;

/**
 * Settings of the images release destination: levels, duplicate handling, automatic
 * annotation and OCR settings, and the destination's definition.
 */
public class ImagesReleaseCommon {

	/**
	 * Stored as the release handler class name of the destination built by
	 * createImagesReleaseDestination.
	 */
	public static final String HANDLER_CLASS = "scanserver.released.dests.ImagesRelease";

	/** what one output file holds: a page, a document, or the whole released node */
	public enum Level {
		PAGE, DOCUMENT, NODE
	}

	/**
	 * Default of the "Level" parameter, stored as its name "DOCUMENT".
	 */
	public static final Level DEF_LEVEL = Level.DOCUMENT;

	/** what to do when the output file exists */
	public enum DuplicateAction {
		OVERWRITE, RENAME, ERROR_AND_FAIL, SKIP_AND_LOG
	}

	/**
	 * Default of the "DuplicateAction" parameter, stored as "OVERWRITE".
	 */
	public static final DuplicateAction DEF_DUPLICATE_ACTION = DuplicateAction.OVERWRITE;

	/**
	 * Default of the "AnnotationsOutput" parameter, stored by its name.
	 */
	public static final ImageOutputUtils.AnnotationsOutput DEF_ANNOTATIONS = ImageOutputUtils.AnnotationsOutput.BURN;

	public enum AutoAnnotateUnits {
		Centimetres, Inches
	}

	public enum AutoAnnotateAnchor {
		TopLeft, Top, TopRight, Left, Center, Right, BottomLeft, Bottom, BottomRight;

		/**
		 * Each of the four tests matches one row or column of three anchors out of the nine. Top
		 * answers true only to isTop, and Center answers false to all four.
		 */
		public boolean isLeft() {
			return this == TopLeft || this == Left || this == BottomLeft;
		}

		public boolean isRight() {
			return this == TopRight || this == Right || this == BottomRight;
		}

		public boolean isTop() {
			return this == TopLeft || this == Top || this == TopRight;
		}

		public boolean isBottom() {
			return this == BottomLeft || this == Bottom || this == BottomRight;
		}
	}

	/**
	 * A text annotation added to every exported page: the expression's value, placed at a
	 * distance from the anchor.
	 */
	public static class AutoAnnotateConfig implements Serializable {
		/**
		 * Fixed, so Java serialization matches a stored config by this value instead of one
		 * computed from the members.
		 */
		private static final long serialVersionUID = 1L;
		/**
		 * Defaults are centimetres, offsets of 0.0, the top-left anchor, SansSerif at size 12 with
		 * style 0, and black; expression starts null.
		 */
		public AutoAnnotateUnits units = AutoAnnotateUnits.Centimetres;
		public double distX;
		public double distY;
		public AutoAnnotateAnchor anchor = AutoAnnotateAnchor.TopLeft;
		public String expression;
		public String fontName = "SansSerif";
		public int fontStyle;
		public int fontSize = 12;
		public Color fontColor = Color.BLACK;
	}

	/**
	 * The XML must describe an OcrConfig or a subtype of it, or the cast throws
	 * ClassCastException; whatever class the XML names, the result is typed here only as
	 * OcrConfig.
	 */
	public static OcrConfig decodeOcrConfig(String encoded) {
		return (OcrConfig) ObjUtils.objFromXml(encoded);
	}

	public static String encodeOcrConfig(NuanceOcrConfig config) {
		return ObjUtils.objToXml(config);
	}

	/**
	 * The same cast rule holds: XML of any other class throws ClassCastException.
	 */
	public static AutoAnnotateConfig decodeAutoAnnotateConfig(String encoded) {
		return (AutoAnnotateConfig) ObjUtils.objFromXml(encoded);
	}

	/**
	 * @param standalone the single-machine edition, whose default output is a searchable PDF
	 */
	public static ReleaseDestination createImagesReleaseDestination(boolean standalone) {
		ReleaseDestination rd = new ReleaseDestination("Images Export", HANDLER_CLASS);
		rd.setDescription("Exporting page images to image or PDF files");
		rd.setOutVars(new String[] {"ImageOutputPath"});
		// With standalone true the "ImageFormat" default becomes "PDFplusTEXT_NUANCE", otherwise
		// "TIFF".
		ImageOutputUtils.ImageFormat format = standalone ? ImageOutputUtils.ImageFormat.PDFplusTEXT_NUANCE
				: ImageOutputUtils.ImageFormat.TIFF;
		// Arguments run name, display name, default, required, init, then password and
		// overridable. Only MaxConcurrentThreads uses the five-argument form with init true, so it
		// is the one parameter a ReleaseConfiguration does not copy. Every other parameter is not
		// a password and is overridable. The output filename default joins the ${ID} and
		// ${PageAbsoluteIndex} placeholders with a hyphen.
		rd.setParameters(Arrays.asList(
				new ReleaseParam("MaxConcurrentThreads", "Maximum concurrent threads", "", false, true),
				new ReleaseParam("OutputDirectory", "Output directory", "", true, false, false, true),
				new ReleaseParam("OutputFilename", "Output filename", "${ID}-${PageAbsoluteIndex}", false, false, false, true),
				new ReleaseParam("ImageFormat", "Image format", format.name(), true, false, false, true),
				new ReleaseParam("BinaryCompression", "Black and white compression", ImageOutputUtils.TifCompression.CCITT_T_6.name(), true, false, false, true),
				new ReleaseParam("ColorCompression", "Color compression", ImageOutputUtils.TifCompression.JPEG.name(), true, false, false, true),
				new ReleaseParam("JPegQuality", "JPEG quality (%)", "80", true, false, false, true),
				new ReleaseParam("ImageConversion", "Image conversion", "NONE", false, false, false, true),
				new ReleaseParam("AnnotationsOutput", "Annotations", DEF_ANNOTATIONS.name(), false, false, false, true),
				new ReleaseParam("AnnotationsFiles", "Annotations files", "false", false, false, false, true),
				new ReleaseParam("AutoAnnotateSettings", "Automatic annotation", "", false, false, false, true),
				new ReleaseParam("SkipFirstPage", "Skip first page of each document", "false", false, false, false, true),
				new ReleaseParam("MergePdfs", "Merge PDF documents", "false", false, false, false, true),
				new ReleaseParam("Level", "Level", DEF_LEVEL.name(), true, false, false, true),
				new ReleaseParam("DuplicateAction", "Existing output file", DEF_DUPLICATE_ACTION.name(), false, false, false, true),
				new ReleaseParam("OcrSettings", "OCR settings", "", false, false, false, true),
				new ReleaseParam("OcrMaxErrorPercentage", "Pages without text allowed (%)", "0", false, false, false, true),
				new ReleaseParam("OcrProfileName", "OCR profile", "", false, false, false, true),
				new ReleaseParam("PdfBookmark", "PDF bookmark", "", false, false, false, true),
				new ReleaseParam("PdfProperties", "PDF properties", "", false, false, false, true),
				new ReleaseParam("ImageAlias", "Image alias", "", false, false, false, true)));
		return rd;
	}
}
