package daltetec.nuancelib;

/**
 * A call into the OCR kernel failed.
 */
public class NuanceException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ReturnStatus.ReturnCode returnCode;
	private final String recApiErrorCode;

	public NuanceException(ReturnStatus status) {
		super(String.format("%s (%s): %s", status.getReturnCode(), status.getRecApiErrorCode(), status.getMessage()));
		this.returnCode = status.getReturnCode();
		this.recApiErrorCode = status.getRecApiErrorCode();
	}

	public ReturnStatus.ReturnCode getReturnCode() {
		return returnCode;
	}

	/**
	 * @return the kernel's error name, never null
	 */
	public String getRecApiErrorCode() {
		return recApiErrorCode != null ? recApiErrorCode : "";
	}
}
