/*
 * Pairs a name with a destination and a parameter list of its own. The public constructor fills
 * that list with new copies, so later value changes here leave the destination's ReleaseParam
 * objects untouched. Several setters and getDescription are private, so from outside the class the
 * name, id, deleted flag and destination are read-only.
 */
package daltetec.model.release;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A configured use of a release destination by an index class: the destination and the values of
 * its non-init parameters.
 */
public class ReleaseConfiguration implements Serializable {
    private long id;
    private String name;
    private String description;
    private boolean deleted;
    private ReleaseDestination destination;
    /**
     * Starts empty, so a configuration made with the package constructor has no parameters.
     */
    private List<ReleaseParam> parameters = new ArrayList<>();

    ReleaseConfiguration() {
    }

    /**
     * Starts with a copy of each parameter of the destination that is not an init parameter.
     */
    public ReleaseConfiguration(String name, ReleaseDestination destination) {
        this.name = name;
        this.destination = destination;
        for (ReleaseParam p : destination.getParameters()) {
            if (!p.isInit()) {
                // The copy keeps the destination's value as is, still encrypted for a password
                // parameter, and its id stays 0. Init is passed as false because only non-init
                // parameters reach this line.
                parameters.add(new ReleaseParam(p.getName(), p.getDisplayName(), p.getValue(), p.isRequired(),
                        false, p.isPassword(), p.isOverridable()));
            }
        }
    }

    public long getId() {
        return id;
    }

    private void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    private String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDeleted() {
        return deleted;
    }

    private void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public ReleaseDestination getDestination() {
        return destination;
    }

    private void setDestination(ReleaseDestination destination) {
        this.destination = destination;
    }

    public List<ReleaseParam> getParameters() {
        return parameters;
    }

    private void setParameters(List<ReleaseParam> parameters) {
        this.parameters = parameters;
    }
}
