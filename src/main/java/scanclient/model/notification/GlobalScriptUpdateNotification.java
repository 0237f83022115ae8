package scanclient.model.notification;

/**
 * The global script has changed since the client fetched it: the client drops its copy.
 */
public class GlobalScriptUpdateNotification extends UserNotification {

    private static final long serialVersionUID = 1L;
}
