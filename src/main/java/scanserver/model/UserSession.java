/*
 * Wraps a client session's id, fixed at construction and never changed.
 */
package scanserver.model;

import java.io.Serializable;

/**
 * A client's session with the server.
 */
public class UserSession implements Serializable {
    private final String sessionId;

    public UserSession(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
