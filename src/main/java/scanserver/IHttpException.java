package scanserver;

/**
 * An exception that tells which HTTP status its failure is to be answered with.
 */
public interface IHttpException {

    int getReasonCode();

    String getReasonMessage();
}
