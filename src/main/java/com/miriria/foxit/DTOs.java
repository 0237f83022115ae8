package com.miriria.foxit;

import java.util.List;

/**
 * JSON bodies of the Foxit Rendition REST API (Gson, field names as sent).
 */
public class DTOs {

	/** The output files of a conversion. */
	public static class ConversionFileCollection {
		public List<ConversionFile> collection;
	}

	/** An input or output file of a conversion; output files carry their download link. */
	public static class ConversionFile {
		public String name;
		public List<NamedValue> metadata;
		public List<Link> links;
	}

	public static class NamedValue {
		public String name;
		public String value;
	}

	public static class Link {
		public String href;
	}

	/** An input file announced before its content is uploaded. */
	public static class ConversionFileForCreation {
		public String mimeType;
		public String name;
	}

	public static class ConversionParameters {
		public String strategy;
		public String callerId;
	}

	/** The state of a conversion; finishTime is empty until it is done. */
	public static class ConversionRequest {
		public String finishTime;
	}
}
