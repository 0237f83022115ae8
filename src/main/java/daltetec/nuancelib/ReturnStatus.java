package daltetec.nuancelib;

import java.io.Serializable;

/**
 * Result of a call into the OCR kernel: a return code and, on failure, the kernel's error name
 * (e.g. API_GPFAULT_ERR when the engine crashed).
 */
public class ReturnStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum ReturnCode {
		RC_OK, RC_INIT_ERROR, RC_IMG_LOAD_ERROR, RC_IMG_RECOGNIZE_ERROR, RC_OUTPUT_ERROR
	}

	public static final ReturnStatus OK = new ReturnStatus(ReturnCode.RC_OK, null, null);

	private final ReturnCode returnCode;
	private final String recApiErrorCode;
	private final String message;

	public ReturnStatus(ReturnCode returnCode, String recApiErrorCode, String message) {
		this.returnCode = returnCode;
		this.recApiErrorCode = recApiErrorCode;
		this.message = message;
	}

	public ReturnCode getReturnCode() {
		return returnCode;
	}

	public String getRecApiErrorCode() {
		return recApiErrorCode;
	}

	public String getMessage() {
		return message;
	}
}
