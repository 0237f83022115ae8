/*
 * Holds the parameter keys and default values shared by the File360 setup and release classes,
 * plus a helper that joins text lines into encoded bytes for writing Batches.ini.
 */
package scanserver.released.dests;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class File360Common {
	public static final String PARAM_MAX_THREADS = "MaxConcurrentThreads";
	public static final String PARAM_OUTPUT_ROOT_PATH = "OutputRootPath";
	public static final String PARAM_CLIENT_NO = "ClientNo";
	public static final String PARAM_APPLICATION_NO = "ApplicationNo";
	public static final String PARAM_DELETE_IMAGES_EXPORT_FILES = "DeleteImagesExportFiles";
	public static final String PARAM_BATCH_UNIQUE_NAME_DIR = "BatchUniqueNameDir";
	
	public static final int DEF_MAX_THREADS = 1;
	public static final String DEF_OUTPUT_ROOT_PATH = "";
	public static final String DEF_CLIENT_NO = "";
	public static final String DEF_APPLICATION_NO = "";
	public static final boolean DEF_DELETE_IMAGES_EXPORT_FILES = false;
	public static final String DEF_BATCH_UNIQUE_NAME_DIR = "";
	
	/**
	 * Puts the platform line separator between lines but not after the last, then encodes, e.g.
	 * ["a","b"] on Windows gives the bytes of "a\r\nb". An empty list yields zero bytes, and an
	 * unknown encoding name throws UnsupportedEncodingException.
	 */
	public static byte[] getByteArray(List<String> lines, String enc) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		String sep = System.getProperty("line.separator");

		int len = lines.size();
		for (int i = 0; i < len; i++) {
			sb.append(lines.get(i));
			if (i < len - 1) {
				sb.append(sep);
			}
		}

		return sb.toString().getBytes(enc);
	}
}
