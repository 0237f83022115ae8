package daltetec.model.release;

/**
 * The host's check of a release configuration panel's values against the server, handed to the
 * panel by init.
 */
public interface IServerValidator {
}
