package daltetec.error;

/**
 * Known fault reasons with the HTTP response code they are sent with.
 */
public enum HttpStatusCode {
    ServiceDenied(403, "Service denied");

    private final int responseCode;
    private final String reason;

    HttpStatusCode(int responseCode, String reason) {
        this.responseCode = responseCode;
        this.reason = reason;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return reason;
    }
}
