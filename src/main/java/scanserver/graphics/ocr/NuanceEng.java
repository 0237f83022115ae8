/*
 * Wraps the Nuance engine for OCR of image files and in-memory bitmaps, turning its results into
 * OcrPageInfo pages or ExtractionData values. Static helpers prepare the process:
 * locateNuanceLibPath finds the native library directory, setupJnaLibraryPathForNuance appends it
 * to jna.library.path, and initializeNuanceOcr passes a decrypted key to Nuance.Initialize. The
 * public constructor does the same initialization when Nuance reports it is not yet initialized.
 * Each OCR method opens its own Nuance session, applies the NuanceOcrConfig passed as options, and
 * closes the session, so an instance holds no engine state beyond its dummy flag.
 */
package scanserver.graphics.ocr;

import com.miriria.resources.Resource;
import com.miriria.tc.model.object.NuanceOcrConfig;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.model.ExtractionData;
import scanclient.model.index.IndexZone;
import scanclient.model.index.OCRProfile;
import scanclient.model.index.RecognitionProfile;

import daltetec.extract.OcrEngine;
import daltetec.extract.OcrException;
import daltetec.freeimage.FIBmpFile;
import daltetec.freeimage.FreeImageHelper;
import daltetec.graphics.Freeable;
import daltetec.graphics.NImage;
import daltetec.model.ocr.OcrPageInfo;
import daltetec.nuance.Nuance;
import daltetec.nuance.NuanceConverter;
import daltetec.nuance.NuanceException;
import daltetec.nuance.RecData;
import daltetec.nuance.RecZone;
import daltetec.nuance.SimpleTextResult;
import daltetec.nuance.SimpleZone;
import daltetec.nuance.ZoneSettings;
import daltetec.util.Errors;
import daltetec.util.resource.FileSystemResource;
import daltetec.util.resource.ITFSLocalResource;

/**
 * communication with the Nuance OCR engine
 *
 */
public class NuanceEng extends OcrEngine {

    /**
     * Used to log the resulting jna.library.path after it is extended.
     */
    static Logger logger = LogManager.getLogger(NuanceEng.class);

	/**
	 * When true, every OCR method throws IllegalStateException before touching Nuance, so a dummy
	 * can be created without Nuance having been initialized.
	 */
	private final boolean isDummy;

	private NuanceEng(boolean dummy) {
		isDummy = dummy;
	}

	public NuanceEng() {
		this(false);
		// Skips initialization when Nuance already reports it is initialized; a failure in
		// decryptKey or Initialize is rethrown through Errors.rethrow().
		if (!Nuance.isInitialized()) {
			Errors.rethrow().wrap(() -> {
				String licCode = decryptKey() + "C";
				Nuance.Initialize(licCode);
		    }).run();
		}
	}
	
	/**
	 * Resolves a relative nuanceLibPath against webappDir and accepts it when the platform's
	 * kernel library file is found there; on Linux it otherwise falls back to scanning
	 * /usr/local/lib, and on any other platform it returns empty.
	 */
	public static Optional<Path> locateNuanceLibPath(File webappDir, Path nuanceLibPath) {
		
		File nuanceDir = new File(nuanceLibPath.toString());
		if (!nuanceLibPath.isAbsolute()) {//builds a full path using the webapp dir as prefix
			nuanceDir = new File(webappDir, nuanceLibPath.toString());
		}
		
		//We want to make sure the nuance libs are in the path where we are told to expect them
		//We will look for the lib file which is mandatory for Nuance
		
		String kernelFileName = (Platform.isWindows()) ? "KernelAPI.dll" : Platform.isLinux() ? "libkernelapi.so" : null;

		File kernelFile = kernelFileName != null ? new File(nuanceDir, kernelFileName) : null;
		if (kernelFile != null && kernelFile.exists()) {
			return Optional.of(nuanceDir.toPath());//no need to look elsewhere
		}

		//if the kernel file does not exist in the path and we are running Linux, then we will look in /usr/local/lib
		//to find a matching Linux Nuance installation. Ex: nuance-omnipage-csdk-21.09-3.7.0.0
		if (Platform.isWindows()) {
			return Optional.empty();
		}
		else if (Platform.isLinux()) {
			//look for Nuance installed as a system-wide package in a standard Linux place for lib files: /usr/local/lib
			final Pattern pat = Pattern.compile("nuance-omnipage-csdk(-\\w+)?-(?<vMajor>\\d+)\\.(?<vMinor>\\d+)(?:-[0-9.]+)?");
			
			//compares two directory names. The one with the highest version number will appear first, e.g., 3.7 before 3.6
			final Comparator<File> comp = (f1,f2) -> {
					try {
						Matcher m1 = pat.matcher(f1.getName());
						Matcher m2 = pat.matcher(f2.getName());
						if (m1.matches() && m2.matches()) {
							int v1 = 1000000 * Integer.parseInt(m1.group("vMajor")) + Integer.parseInt(m1.group("vMinor"));
							int v2 = 1000000 * Integer.parseInt(m2.group("vMajor")) + Integer.parseInt(m2.group("vMinor"));
							return v2 - v1;
						}
						else {
							// If either name does not match, or parsing fails, names are compared
							// in reverse lexical order instead.
							return f2.getName().compareTo(f1.getName());
						}
					} catch (Exception e) {
						return f2.getName().compareTo(f1.getName());
					}
			};
			
			//find a Nuance installation
			File[] candidates = new File("/usr/local/lib").listFiles((f)->f.getName().startsWith("nuance-omnipage-csdk"));
			// listFiles returns null when the directory is missing or unreadable, which is
			// reported as empty rather than as an error.
			if (candidates == null) {
				return Optional.empty();
			}
			// The first entry after sorting is the candidate with the highest version; it is
			// returned without checking that it holds the kernel library.
			Optional<Path> maybePath = Arrays.stream(candidates)
					.sorted(comp)
					.findFirst()
					.map(f -> f.toPath());
			return maybePath;
		}

		return Optional.empty();
	}
	
	/**
	 * Setup Java Native Access for Nuance. Assumes the path to the dlls/shared objects/libs for Nuance is already available
	 * @param nuanceLibPath absolute path to the directory where the Nuance lib files are
	 */
	public static void setupJnaLibraryPathForNuance(Path nuanceLibPath) {
		// Appends rather than replaces, so earlier entries keep priority; with no prior value the
		// result starts with the separator, e.g. ":/opt/nuance" on Linux.
		System.setProperty("jna.library.path",
				String.format("%s%s%s",
						System.getProperty("jna.library.path", ""),
						System.getProperty("path.separator"),
						nuanceLibPath.toString()));
		logger.info(String.format("Setup/add jna library path for Nuance. Runtime directory is %s", System.getProperty("jna.library.path")));

	}

	/**
	 * Unlike the constructor, this does not check isInitialized before calling Nuance.Initialize.
	 */
	public static void initializeNuanceOcr() {
		Errors.rethrow().wrap(() -> {
			String licCode = decryptKey() + "C";
			Nuance.Initialize(licCode);
	    }).run();
	}

	public static boolean isInitialized() {
		return Nuance.isInitialized();
	}

	public static NuanceEng getDummyInstance() {
		return new NuanceEng(true);
	}

    @Override
    public OcrPageInfo getPage(Resource inImage, int pageNo, RecognitionProfile profile) throws OcrException {
    	if (isDummy) {
    		throw new IllegalStateException("The Nuance instance is a dummy instance and cannot be used for OCR");
    	}
    	
    	File inImageFile = null;
    	// Only these two resource types are accepted, because the page is read from a local file.
    	if (inImage instanceof ITFSLocalResource || inImage instanceof FileSystemResource) {
    		inImageFile = inImage.getAsFile();
    	}
    	else {
    		throw new IllegalArgumentException("Resource class not supported: " + inImage.getClass());
    	}
    	// The profile must be an OCRProfile, otherwise the cast throws ClassCastException.
    	return getPage(inImageFile, pageNo, new NuanceOcrConfig((OCRProfile) profile));
    }

    public OcrPageInfo getPage(File inImage, int pageNo, Object options) throws OcrException {
    	if (isDummy) {
    		throw new IllegalStateException("The Nuance instance is a dummy instance and cannot be used for OCR");
    	}
    	
        NuanceOcrConfig settings;

        try {
        	// A non-NuanceOcrConfig options object throws ClassCastException, which is not
        	// wrapped; only NuanceException becomes OcrException.
        	settings = (NuanceOcrConfig) options;
            RecData data = getRecData(inImage, pageNo, settings);
            NuanceConverter nc = new NuanceConverter(data);
            return nc.getPage();
        } catch (NuanceException ex) {
            throw new OcrException("OCR error", ex);
        }
    }

	@Override
	public List<ExtractionData> getExtractionDataList(File inImage, int imgWidth, int imgHeight, int pageNo, Object zones, Object options) throws OcrException {
    	if (isDummy) {
    		throw new IllegalStateException("The Nuance instance is a dummy instance and cannot be used for OCR");
    	}
    	
		try {
			List<ExtractionData> eDataList = null;
			NuanceOcrConfig settings = (NuanceOcrConfig) options;
			@SuppressWarnings("unchecked")
			List<Rectangle2D.Double> rectList = (List<Rectangle2D.Double>) zones;
	        List<SimpleZone> nuanceZones = new ArrayList<SimpleZone>();
	        // Every zone gets ZoneSettings derived from the same settings, so all zones are
	        // recognized alike.
	        if (rectList != null && rectList.size() > 0) {
	        	for (Rectangle2D.Double rect : rectList) {
	        		Rectangle zoneRect = IndexZone.getRect(rect, imgWidth, imgHeight);
	        		ZoneSettings zoneSettings = Nuance.getZoneSettings(settings);
	        		RecZone z = new RecZone(zoneRect, zoneSettings);
	        		nuanceZones.add(z);
	        	}
	        }
	        // Runs even with an empty zone list; text and confidence are then read back from the
	        // same zone objects, so the result at index i belongs to rectList entry i.
	        doZonalOcr(inImage, pageNo, nuanceZones, settings);
	        // Returns null rather than an empty list when no zones were given.
	        if (nuanceZones.size() > 0 && rectList != null) {
	        	eDataList = new ArrayList<>();
	        	for (int i = 0; i < nuanceZones.size(); i++) {
	        		SimpleZone simpleZone = nuanceZones.get(i);
	        		ExtractionData eData = new ExtractionData();
	        		eData.setExtractedValue(simpleZone.text);
	        		eData.setExtractedText(simpleZone.text);
	        		eData.setRect(rectList.get(i));
	        		eData.setConfidence(simpleZone.confidence);
	        		eDataList.add(eData);
	        	}
	        }
	        return eDataList;
		}
		catch (NuanceException ex) {
            throw new OcrException("OCR error", ex);
        }
	}
	
	@Override
	public ExtractionData getExtractionData(NImage nImg, Object options) throws OcrException {
    	if (isDummy) {
    		throw new IllegalStateException("The Nuance instance is a dummy instance and cannot be used for OCR");
    	}
    	
		try {
			ExtractionData eData = null;
			NuanceOcrConfig settings = (NuanceOcrConfig) options;
			SimpleTextResult simpleTextResult = null;

			// The session is closed by try-with-resources after the flipped copy has been
			// released.
			try (Nuance n = new Nuance()) {
                n.setSettings(settings);

                NImage topDownNImage = null;
                try {
                    // pass a top-down buffer to Nuance, flipping a bottom-up image first
                    topDownNImage = nImg.topDown ? nImg : nImg.getVerticallyFlippedBuffer();
                    simpleTextResult = n.getSimpleOCRResult(topDownNImage.getBuffer(topDownNImage.topDown), nImg.width, nImg.height, (int) nImg.dpi, nImg.stride, (short) nImg.bpp);
                } finally {
                    // Only a flipped copy is freed; the caller's image is never freed here.
                    if (topDownNImage != null && topDownNImage != nImg) topDownNImage.free();
                }
            }
			
			// A null recognition result yields a null ExtractionData rather than an empty one.
			if (simpleTextResult != null) {
				eData = new ExtractionData();
				eData.setExtractedValue(simpleTextResult.text);
				eData.setExtractedText(simpleTextResult.text);
				eData.setConfidence(simpleTextResult.confidence);
			}
			return eData;
		}
		catch (NuanceException ex) {
            throw new OcrException("OCR error", ex);
        }
	}
    
	@Override
	public ExtractionData getExtractionData(File inImage, int imgWidth, int imgHeight, int pageNo, Rectangle2D.Double zone, int dpi, Object options) throws OcrException {
    	if (isDummy) {
    		throw new IllegalStateException("The Nuance instance is a dummy instance and cannot be used for OCR");
    	}

		// Owns the cropped view and the bitmap it was cut from, and frees both in the finally
		// block on every exit path.
		final Freeable.Guard guard = new Freeable.Guard();
		try {
			ExtractionData eData = null;
			NuanceOcrConfig settings = (NuanceOcrConfig) options;
			Rectangle zoneRect = IndexZone.getRect(zone, imgWidth, imgHeight);

			// Get a cropped view of the FreeImage bitmap corresponding to the OCR zone
			Pointer snippet = guard.add(loadWithFIAndCrop(inImage, pageNo, zone)).getValue();
			
			SimpleTextResult simpleTextResult = getSimpleOCRResult(snippet, zoneRect, dpi, settings);
			
			if (simpleTextResult != null) {
				eData = new ExtractionData();
				eData.setExtractedValue(simpleTextResult.text);
				eData.setExtractedText(simpleTextResult.text);
				// The stored rectangle is the zone as given, not the pixel rectangle computed
				// above.
				eData.setRect(zone);
				eData.setConfidence(simpleTextResult.confidence);
			}
			return eData;
		}
		catch (NuanceException ex) {
            throw new OcrException("OCR error", ex);
        }
		finally {
			guard.free();
        }
	}

    /**
     * Opens a Nuance session, applies the settings and returns the full page recognition data; the
     * session closes before the data is converted.
     */
    private static RecData getRecData(File inImage, int pageNo, NuanceOcrConfig sett) throws NuanceException {
        try (Nuance n = new Nuance()) {
            n.setSettings(sett);
            return n.getRecData(inImage, pageNo);
        }
    }

	/**
	 * Fills the given zones in place with their recognized text and confidence.
	 */
	private static void doZonalOcr(File inImage, int pageNo, List<SimpleZone> zones, NuanceOcrConfig sett) throws NuanceException {
        try (Nuance n = new Nuance()) {
            n.setSettings(sett);
            n.doZonalOCR(inImage, pageNo, zones);
        }

    }

    /**
     * Width, height and bits come from the view itself, while the pitch is the source bitmap's row
     * stride.
     */
    private static SimpleTextResult getSimpleOCRResult(Pointer snippet, Rectangle rect, int dpi, NuanceOcrConfig sett) throws NuanceException {
        try (Nuance n = new Nuance()) {
            n.setSettings(sett);
            // The view keeps its source's scan-line pitch, and its size is the cropped one.
            return n.getSimpleOCRResult(FreeImageHelper.fiLib.FreeImage_GetBits(snippet), FreeImageHelper.fiLib.FreeImage_GetWidth(snippet),
                    FreeImageHelper.fiLib.FreeImage_GetHeight(snippet), dpi, FreeImageHelper.fiLib.FreeImage_GetPitch(snippet), (short) 8);
        }
    }

	private static Freeable<Pointer> loadWithFIAndCrop(File file, int pageNo, Rectangle2D.Double zone) {
		// This guard only frees on a RuntimeException; on success ownership passes to the returned
		// chained freeable.
		final Freeable.Guard guard = Freeable.Guard.get();
		try {
			Freeable<Pointer> freeable = new FIBmpFile(file).asFreeable(pageNo);
			guard.add(freeable);

	        // Dimensions are read before conversion and are used to scale the fractional zone.
	        int width = FreeImageHelper.fiLib.FreeImage_GetWidth(freeable.getValue());
	        int height = FreeImageHelper.fiLib.FreeImage_GetHeight(freeable.getValue());
	        
	        Pointer processablePtr = FreeImageHelper.convertToProcessableType(freeable.getValue(), true, true, true);
	        // When conversion produced a new bitmap, the original is freed at once and the
	        // converted one takes its place in the guard.
	        if (processablePtr != freeable.getValue()) {
	        	freeable.free();
	        	freeable = guard.add(FreeImageHelper.toFreeable(processablePtr));
	        }
	        
	        Rectangle rect = getAbsoluteRectangle(zone, width, height);
	        
	        // FreeImage_CreateView takes right and bottom coordinates rather than width and
	        // height, and the view shares the source's pixels, so the source is chained to it to
	        // keep it alive until both are freed.
	        Pointer cropped = FreeImageHelper.fiLib.FreeImage_CreateView(freeable.getValue(), (int)rect.x, (int)rect.y, (int)rect.x + (int)rect.width, (int)rect.y + (int)rect.height);
	        return FreeImageHelper.toFreeable(cropped).chain(freeable);
		}
		catch (RuntimeException e) {
			guard.free();
			throw e;
		}
	}

	/**
	 * Scales a fractional zone to pixels with truncation; for example, (0.1, 0.2, 0.5, 0.25) on a
	 * 2000x1000 image gives x=200, y=200, width=1000, height=250, so the view spans 200..1200 by
	 * 200..450.
	 */
	private static Rectangle getAbsoluteRectangle(Rectangle2D.Double zone, int width, int height) {
		return new Rectangle((int) (zone.getX() * width), (int) (zone.getY() * height), (int) (zone.getWidth() * width),
				(int) (zone.getHeight() * height));
	}

	/**
	 * Looks up the decryption class and method by reflection at call time; any lookup, access or
	 * decryption failure is wrapped in a RuntimeException.
	 */
	private static String decryptKey() {
        try {
            Class<?> euc = Class.forName("scanclient.util.EncryptUtils");
            Method dm = euc.getMethod("decryptString", String.class);
            return (String) dm.invoke(null, "7sA14OfEtMCguVBbAxddCA==");
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

}
