package daltetec.scripting;

import com.miriria.tc.model.object.BarcodeType;
import com.miriria.tc.model.object.IPage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import scanclient.model.BarcodeReaderConfiguration;

/**
 * What the hooks of a job script answer.
 */
public class JobScriptResult {

	/**
	 * The answer of the preScan hook: whether to abort the batch, and what the script adds to the
	 * lists: the file extensions to import, and the codes to detect on the pages, on which sides,
	 * with which reader settings.
	 */
	public static class PreScanResult {
		private boolean abortOp;
		private final List<String> allowedExtensions = new ArrayList<>();
		private final Set<BarcodeType> detectBarcodeTypesWhileScanning = new HashSet<>();
		private final Set<IPage.Side> detectBarcodesOnPageSides = new HashSet<>();
		private final List<BarcodeReaderConfiguration> barcodeReaderSettings = new ArrayList<>();

		public boolean isAbortOp() {
			return abortOp;
		}

		public void setAbortOp(boolean abortOp) {
			this.abortOp = abortOp;
		}

		public List<String> getAllowedExtensions() {
			return allowedExtensions;
		}

		public Set<BarcodeType> getDetectBarcodeTypesWhileScanning() {
			return detectBarcodeTypesWhileScanning;
		}

		public Set<IPage.Side> getDetectBarcodesOnPageSides() {
			return detectBarcodesOnPageSides;
		}

		public List<BarcodeReaderConfiguration> getBarcodeReaderSettings() {
			return barcodeReaderSettings;
		}
	}
}
