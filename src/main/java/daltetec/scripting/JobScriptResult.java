package daltetec.scripting;

/**
 * What the hooks of a job script answer.
 */
public class JobScriptResult {

	/**
	 * The answer of the preScan hook: whether to abort the batch.
	 */
	public static class PreScanResult {
		private boolean abortOp;

		public boolean isAbortOp() {
			return abortOp;
		}

		public void setAbortOp(boolean abortOp) {
			this.abortOp = abortOp;
		}
	}
}
