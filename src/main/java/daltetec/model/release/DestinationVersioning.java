package daltetec.model.release;

/**
 * A destination plug-in that states the server version it is compatible with.
 */
public interface DestinationVersioning {

	String getCompatibilityVersion();
}
