/*
 * A single shared instance with uuidPart ADMIN; the private constructor prevents any other
 * instance.
 */
package scanclient.model.auth.perm;

/**
 * Grants everything.
 */
public class AdminPermission extends Permission {
    public static final AdminPermission INSTANCE = new AdminPermission();

    private AdminPermission() {
        super("ADMIN");
    }
}
