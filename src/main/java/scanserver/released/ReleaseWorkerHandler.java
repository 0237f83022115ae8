/*
 * Prepares image and PDF support when a worker starts, then serves operations by their id, of
 * which only "NuancePdfOperation" is handled. Every failure leaves executeOperation as an
 * OperationException.
 */
package scanserver.released;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.util.IIOManager;

import daltetec.freeimage.FreeImageHelper;
import daltetec.model.release.ImageOutputUtilsPdf;

import scanserver.dispatcher.Operation;
import scanserver.dispatcher.OperationException;
import scanserver.dispatcher.WorkerHandler;
import scanserver.dispatcher.WorkerInitException;
import scanserver.released.operation.NuancePdfOperation;

/**
 * Worker handler which implements the operations to use with the worker.
 * For the release server, the only supported operation is the Nuance PDF creation.
 */
public class ReleaseWorkerHandler implements WorkerHandler {

	private static Logger logger = LogManager.getLogger(
			ReleaseWorkerHandler.class);

	@Override
	public void initialize() throws WorkerInitException {
		IIOManager.init();
		ImageOutputUtilsPdf.initializeNuance(ImageOutputUtilsPdf.NuanceEnvironment.ExportDispatcher, null);
		// System.getProperty returns null when "imagenio" is not set, so null is passed on in that
		// case.
		FreeImageHelper.setNIOMethod(System.getProperty("imagenio"));
	}

	@Override
	public void shutdown() {
	}

	@Override
	public Object executeOperation(Operation oprtn) throws OperationException {
		String opId = oprtn.getId();
		try {
			if (opId.equals("NuancePdfOperation")) {
				// The cast trusts the id to match the operation's type; a mismatch throws
				// ClassCastException, which becomes "Unhandled exception" below.
				return ((NuancePdfOperation) oprtn).createPdfNuance();
			}
			throw new OperationException("Unknown operation: " + opId, false);
		} catch (Throwable t) {
			// Rethrown as is so the unknown-operation error keeps its message; other exceptions
			// get the flag false, Errors the flag true.
			if (t instanceof OperationException) {
				throw (OperationException)t;
			} else {
				if (t instanceof Exception) {
					throw new OperationException("Unhandled exception", t, false);
				} else { // Error
					throw new OperationException("Unhandled error", t, true);
				}
			}
		}
	}

}
