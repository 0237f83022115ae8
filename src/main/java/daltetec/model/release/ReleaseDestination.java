/*
 * Describes an export destination by name, handler class, optional helper and validation class
 * names, an active flag, a parameter list and the names of the variables it publishes. outVars is
 * held as an array in memory but goes in and out as one comma-joined text through the private text
 * accessors. equals and hashCode both use only id, which keeps the two consistent.
 */
package daltetec.model.release;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A release destination: the handler class that exports items, with its parameters. Equal by id
 * alone, so a newer version of the same destination is the same map key.
 */
public class ReleaseDestination implements Serializable {
    private long id;
    private int version;
    private String name;
    private String description;
    private String releaseHandlerClass;
    private String configurationHelperClass;
    private String serverValidationClass;
    /**
     * New destinations start active.
     */
    private boolean active = true;
    private List<ReleaseParam> parameters = new ArrayList<>();
    private String[] outVars;

    public ReleaseDestination() {
    }

    public ReleaseDestination(String name, String releaseHandlerClass) {
        this.name = name;
        this.releaseHandlerClass = releaseHandlerClass;
    }

    public long getId() {
        return id;
    }

    private void setId(long id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    private void setVersion(int version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getReleaseHandlerClass() {
        return releaseHandlerClass;
    }

    private void setReleaseHandlerClass(String releaseHandlerClass) {
        this.releaseHandlerClass = releaseHandlerClass;
    }

    public String getConfigurationHelperClass() {
        return configurationHelperClass;
    }

    public void setConfigurationHelperClass(String configurationHelperClass) {
        this.configurationHelperClass = configurationHelperClass;
    }

    private String getServerValidationClass() {
        return serverValidationClass;
    }

    public void setServerValidationClass(String serverValidationClass) {
        this.serverValidationClass = serverValidationClass;
    }

    public boolean isActive() {
        return active;
    }

    private void setActive(boolean active) {
        this.active = active;
    }

    public List<ReleaseParam> getParameters() {
        return parameters;
    }

    public void setParameters(List<ReleaseParam> parameters) {
        this.parameters = parameters;
    }

    /**
     * Names of the variables the destination publishes, stored as one text separated by ','.
     */
    private String getOutVarsText() {
        // {"ImageOutputPath"} gives "ImageOutputPath" and {"a","b"} gives "a,b"; null stays null,
        // while an empty array gives "".
        return outVars == null ? null : String.join(",", outVars);
    }

    private void setOutVarsText(String text) {
        // Null and "" both give null. split drops trailing empty pieces, so "a,b," reads back as
        // {"a","b"}, and a name that itself holds a comma comes back as two names.
        this.outVars = text == null || text.isEmpty() ? null : text.split(",");
    }

    public void setOutVars(String[] outVars) {
        // The array is kept by reference, so changing it afterwards changes the published names.
        this.outVars = outVars;
    }

    @Override
    public boolean equals(Object o) {
        // Two destinations that were never saved both have id 0 and so count as equal; a set keeps
        // only one of them.
        return o instanceof ReleaseDestination && ((ReleaseDestination) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
