package daltetec.model;

/**
 * The program the model runs in.
 */
public enum RuntimeEnv {
    server,
    released,
    importd
}
