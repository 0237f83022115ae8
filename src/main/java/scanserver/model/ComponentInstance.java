/*
 * Holds one cluster component's identity and liveness as a serializable record: uuid, name, type,
 * host, status and last heartbeat time. The public constructor fixes the type to SVC-CORE, while
 * the protected four-argument constructor lets subclasses such as ReleaseInstance set their own
 * type. Id, uuid and host have only private setters, so no public method changes them after
 * construction. detailsString joins all these fields into one line.
 */
package scanserver.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A running component of the cluster (server, release daemon, ...), identified by its uuid.
 * Table ComponentInstances; lastHeartbeat and status are kept up by the cluster heartbeat.
 */
public class ComponentInstance implements Serializable {
    private long id;
    private String uuid;
    private String name;
    private String description;
    private String compType;
    /**
     * A new instance starts with status UP until setStatus changes it.
     */
    private String status = "UP";
    private String host;
    /**
     * Stays null until setLastHeartbeat is called; detailsString then prints it as null.
     */
    private Timestamp lastHeartbeat;

    protected ComponentInstance() {
    }

    /**
     * The instance of a scan server (compType 'SVC-CORE').
     */
    public ComponentInstance(String uuid, String name, String host) {
        this(uuid, name, "SVC-CORE", host);
    }

    /**
     * Lets a subclass choose compType, which has no setter and so stays as given here.
     */
    protected ComponentInstance(String uuid, String name, String compType, String host) {
        this.uuid = uuid;
        this.name = name;
        this.compType = compType;
        this.host = host;
    }

    public long getId() {
        return id;
    }

    private void setId(long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    private void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    private String getHost() {
        return host;
    }

    private void setHost(String host) {
        this.host = host;
    }

    public Timestamp getLastHeartbeat() {
        return lastHeartbeat;
    }

    public void setLastHeartbeat(Timestamp lastHeartbeat) {
        this.lastHeartbeat = lastHeartbeat;
    }

    /**
     * compType has no getter, so this string is the only place the shown code exposes it;
     * String.format prints any null field as the word null.
     */
    public String detailsString() {
        return String.format("type=%s, uuid=%s, name=%s, host=%s, status=%s, lastHeartbeat=%s",
                compType, uuid, name, host, status, lastHeartbeat);
    }
}
