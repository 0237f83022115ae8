package com.telnotra.p8.util;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import daltetec.model.release.ImageOutputUtils;

import scanserver.released.rdpi.ReleaseContext;
import scanserver.released.rdpi.ReleaseException;

public class ReleaseUtil {
	/**
	 * The greedy first group splits at the last dot, e.g. "scan.p1.tiff" gives "scan.p1" and
	 * "tiff". Only 3 or 4 letters or digits count as an extension, so "a.gz" does not match.
	 */
	public static final Pattern FILENAME_REGEX = Pattern.compile("^(.*)\\.([a-zA-Z0-9]{3,4})$");

	/**
	 * Gets a required string release parameter value by name.
	 * @throws ReleaseException if the value is not set
	 */
	public static String getRequiredParamField(ReleaseContext context, String paramName) throws ReleaseException {
		String val = context.getReleaseParameter(paramName);
		
		// An empty value is rejected the same as a missing one.
		if (val == null || val.isEmpty()) {
			throw new ReleaseException("No value for release parameter " + paramName);
		}
		
		return val;
	}

	/**
	 * Determines the MIME type of a file from its extension.
	 */
	 public static String getMimeType(File imageFile) {
	  Matcher matcher = FILENAME_REGEX.matcher(imageFile.getName());
	 
	  if (!matcher.matches()) {
	   // Unchecked, unlike the ReleaseException used elsewhere in this class.
	   throw new RuntimeException("Not a supported image file: " + imageFile.getName());
	  }
	 
	  String ext = matcher.group(2);
	  ImageOutputUtils.ImageFormat imageFormat = null;
	  // "jp2" is mapped by hand because valueOf only accepts exact constant names.
	  if (ext.equalsIgnoreCase("jp2")) {
	   imageFormat = ImageOutputUtils.ImageFormat.JPEG2000;
	  } else {
	   // The format whose file extension this is (Images Export writes "tif", "jpg"), else the one
	   // of that name. An unknown extension leaves imageFormat null and falls through to the doc
	   // check, then to octet-stream.
	   for (ImageOutputUtils.ImageFormat f : ImageOutputUtils.ImageFormat.values()) {
	    if (imageFormat == null && f.ext().equalsIgnoreCase(ext)) {
	     imageFormat = f;
	    }
	   }
	   try {
	    if (imageFormat == null) {
	     imageFormat = ImageOutputUtils.ImageFormat.valueOf(ext.toUpperCase());
	    }
	   } catch (IllegalArgumentException illegalParameterException) {
	   }
	  }
	 
	  if (imageFormat != null) {
	   switch (imageFormat) {
	   case TIFF:
	    return "image/tiff";
	   case PNG:
	    return "image/png";
	   case JPEG:
	    return "image/jpeg";
	   case JPEG2000:
	    return "image/jp2";
	   case WBMP:
	    return "image/vnd.wap.wbmp";
	   case PDF:
	    return "application/pdf";
	   case PNM:
	    return "image/x-portable-anymap";
	   case GIF:
	    return "image/gif";
	   case BMP:
	    return "image/bmp";
	   default:
	    break;
	   }
	  } 
	  
	  if (ext.equalsIgnoreCase("docx")) {
	   return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
	  }
	  if (ext.equalsIgnoreCase("doc")) {
	   return "application/msword";
	  } 
	  
	  return "application/octet-stream";
	 }
}
