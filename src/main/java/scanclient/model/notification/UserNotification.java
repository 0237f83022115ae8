package scanclient.model.notification;

import java.io.Serializable;

/**
 * A notification the server hands a logged-in client with its heartbeat answer.
 */
public abstract class UserNotification implements Serializable {

    private static final long serialVersionUID = 1L;
}
