/*
 * Records the start of a client session: the session id taken from a UserSession and the time this
 * record was constructed.
 */
package scanserver.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Records that a client session started; table StatsClientSessions, unique sessionId.
 */
public class StatsClientSession implements Serializable {
    private long id;
    private String sessionId;
    private Date startDate;

    /**
     * Leaves sessionId and startDate null until they are filled in.
     */
    StatsClientSession() {
    }

    public StatsClientSession(UserSession us) {
        this.sessionId = us.getSessionId();
        // The start time is when this object is created, not when the session itself began.
        this.startDate = new Date();
    }

    private long getId() { return id; }
    private void setId(long id) { this.id = id; }
    private String getSessionId() { return sessionId; }
    private void setSessionId(String sessionId) { this.sessionId = sessionId; }
    private Date getStartDate() { return startDate; }
    private void setStartDate(Date startDate) { this.startDate = startDate; }
}
