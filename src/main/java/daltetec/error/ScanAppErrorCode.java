package daltetec.error;

/**
 * Error codes sent to clients in error responses. Each code carries the HTTP status that a
 * response for it gets when the caller names no other.
 */
public enum ScanAppErrorCode {
    SERVER_EXCEPTION(500),
    OTHER_ERROR(500),
    HTTP_ERROR(400),
    COMMUNICATION_ERROR(404),
    INVALID_CONTENT_TYPE(415),
    INVALID_SESSION(401);

    public final int statusCode;

    ScanAppErrorCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
