/*
 * Reports whether the given configuration marks a Docker environment.
 */
package daltetec.util;

public class DockerUtils {
    
    public static boolean isDockerHost(Config config) {
        return config.isDockerEnv();
    }

    public interface Config {
        boolean isDockerEnv();
    }
}
