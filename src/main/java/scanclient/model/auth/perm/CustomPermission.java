package scanclient.model.auth.perm;

/**
 * Grants access to a step of a job: uuidPart is "<job instance id>:<step name>", or ALL_STEPS
 * for every step of every job.
 */
public class CustomPermission extends Permission {
    public static final CustomPermission INSTANCE_ALL_STEPS = new CustomPermission("ALL_STEPS");

    private CustomPermission() {
    }

    public CustomPermission(String uuidPart) {
        super(uuidPart);
    }

    public static String stepAccessKey(long jobInstanceId, String stepName) {
        return jobInstanceId + ":" + stepName;
    }
}
