package scanclient.clientcomp;

import java.io.Serializable;

/**
 * What a client component (e.g. the import daemon) tells the server about itself when it logs in.
 */
public class ClientComponentInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum ComponentType {
        ImportDaemon
    }

    private ComponentType type;
    private String uuid;
    private String homePath;

    ClientComponentInfo() {
    }

    public ClientComponentInfo(ComponentType type, String uuid, String homePath) {
        this.type = type;
        this.uuid = uuid;
        this.homePath = homePath;
    }

    public ComponentType getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }
}
